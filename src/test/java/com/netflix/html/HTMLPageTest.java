/*
 * Checks HTMLPage's exact output for one page built by calls in order, and that NFHostRegistry
 * returns a service it was given and falls back to a DefaultHostNameService when given null.
 */
package com.netflix.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class HTMLPageTest {

    @Test
    public void pageIsBuiltInOrder() {
        HTMLPage page = new HTMLPage();
        // The expected output shows the map entry written as selector { value } inside style, and
        // a head holding only style and title.
        page.openPage(Collections.singletonMap(".x", "color: red"), "Title", null);
        page.openDiv("box");
        // The expected output shows a Choose One option first and the selected attribute on M, the
        // value passed.
        page.writeSelect("size", Arrays.asList("S", "M"), "M", true);
        page.writeSubmit("go", "Go");
        page.closeDiv();
        page.closePage();
        // The div closes right after the submit input, and closePage adds a blank line before the
        // body closes.
        assertEquals("<html>\n<head>\n<style>.x { color: red } \n</style>\n<title>Title</title>\n</head>\n<body>"
                     + "<div class=\"box\"><select name=\"size\">\n<option>Choose One</option>\n<option>S</option>\n"
                     + "<option selected>M</option>\n</select>\n<input type=\"submit\" name=\"go\" value=\"Go\"></div>\n"
                     + "\n</body>\n</html>\n", page.getPageContents());
    }

    @Test
    public void hostRegistryFallsBackToTheDefault() {
        IHostNameService custom = new DefaultHostNameService() {
            @Override
            public String getJavaPrefix() {
                return "http://127.0.0.1";
            }
        };
        NFHostRegistry.setHostNameService(custom);
        assertSame(custom, NFHostRegistry.getHostNameService());
        // Setting null does not keep the custom service; the getter then returns a
        // DefaultHostNameService.
        NFHostRegistry.setHostNameService(null);
        assertEquals(DefaultHostNameService.class, NFHostRegistry.getHostNameService().getClass());
    }
}
