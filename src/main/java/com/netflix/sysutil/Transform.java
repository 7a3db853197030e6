package com.netflix.sysutil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Transform {
	
	protected Pattern pattern;
	protected String subtitution;
	protected boolean repeat;
	protected int count = 0;
	
	Transform(String pattern, String subtitution, boolean repeat) {
		this.pattern = Pattern.compile(pattern);
		this.subtitution = subtitution;
		this.repeat = repeat;
	}
	
	public String apply(String value) {
		Matcher matcher = pattern.matcher(value);
		if (repeat) {
			// Repeat mode reapplies until nothing matches, so nesting resolves. "<a<b>>" becomes
			// "<a(b)>" and then "(a(b))". The substitution must not recreate a match, or this loop
			// does not end.
			while (matcher.find()) {
				value = matcher.replaceAll(subtitution);
				matcher = pattern.matcher(value);
			}
		} else {
			value = matcher.replaceAll(subtitution);
		}
		return value;
	}
	
	/**
	 * Order matters: bracket pairs become parentheses before the lone < and > are replaced, and
	 * trimming runs last.
	 */
	private static final Transform[] contactTransforms = new Transform[] {
		new Transform("<([^<>]*)>", "($1)", true),
		new Transform("&((#((x\\p{XDigit}+)|(\\d+)))|(\\w+;))", "& $1", false),
		new Transform("\"", "'", false),
		new Transform("<", ",", false),
		new Transform(">", ".", false),
		new Transform("(^\\s+)|(\\s+$)", "", false)
	};
	
	public static String transformContact(String value) {
		for (int i = 0; i < contactTransforms.length; i++)	{
			value = contactTransforms[i].apply(value);
		}
		return value;
	}
}
