/*
 * Builds an HTML page as text by appending fragments to one buffer in call order. Nothing enforces
 * an order of calls: openPage writes the head and the opening body tag, and closePage writes the
 * closing tags, so content written between the two lands inside the body.
 */
package com.netflix.html;

import java.util.List;
import java.util.Map;

/**
 * This class provides helper methods for constructing an HTML page.
 */
public class HTMLPage {
	private final StringBuilder _page = new StringBuilder();

	public void writeSelect(String name, List options, Object selected,
			boolean withChooseOne) {
		write("<select name=\"" + name + "\">\n");
		if (withChooseOne) {
			write("<option>Choose One</option>\n"); //$NON-NLS-1$
		}
		for (Object option : options) {
			// Selection uses equals, so a null selected marks no option, and every option equal to
			// selected gets the attribute.
			if (option.equals(selected)) {
				write("<option selected>"); //$NON-NLS-1$
			} else {
				write("<option>");
			}
			write(option + "</option>\n");
		}
		write("</select>\n");
	}

	public void writeSubmit(String param, String label) {
		write("<input type=\"submit\" name=\"");
		write(param);
		write("\" value=\"");
		write(label);
		write("\">");
	}

	public void openDiv(String cssClass) {
		classTag("div", cssClass);
	}

	public void closeDiv() {
		write("</div>\n");
	}

	public void openPage(Map cssClasses, String title, String bodyClass) {
		write("<html>\n<head>\n<style>");
		if (cssClasses != null) {
			// Each map entry becomes one CSS rule, with the key as selector and the value as its
			// body, in the map's iteration order; a null map leaves the style block empty.
			for (Object cssClass : cssClasses.keySet()) {
				Object definition = cssClasses.get(cssClass);
				write(cssClass + " { " + definition + " } \n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		write("</style>\n");
		// A null class yields a bare title tag.
		classTag("title", null); //$NON-NLS-1$
		write(title + "</title>\n</head>\n");
		classTag("body", bodyClass); //$NON-NLS-1$
	}

	public void closePage() {
		write("\n</body>\n</html>\n");
	}

	private void classTag(String tag, String c) {
		write("<" + tag);
		if (c != null) {
			write(" class=\"" + c + "\"");
		}
		write(">");
	}

	public void write(String content) {
		_page.append(content);
	}

	public String getPageContents() {
		return _page.toString();
	}
}
