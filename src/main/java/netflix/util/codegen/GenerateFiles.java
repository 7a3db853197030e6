package netflix.util.codegen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.regex.Matcher;

/**
 * Command-line tool: the first argument is the output folder, and each later argument names a
 * static Generator field as package.Class.field.
 */
public class GenerateFiles {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: " + GenerateFiles.class.getName() + " baseFolder package.Class.field ...");
			System.exit(1);
		}
		
		int errors = 0;
		FilesystemStream fileStream = new FilesystemStream(new File(args[0]));
		for (int i = 1; i < args.length; ++i) {
			String generatorName = args[i];
			// Splits at the last dot so package dots stay in the class part, e.g. "a.b.C.GEN"
			// gives class "a.b.C" and field "GEN".
			int lastDot = generatorName.lastIndexOf('.');
			String className = generatorName.substring(0, lastDot);
			String fieldName = generatorName.substring(lastDot + 1);
				
			try {
				Class clazz = Class.forName(className);
				Field field = clazz.getDeclaredField(fieldName);
				// Lets private fields be read; get(null) needs the field to be static.
				field.setAccessible(true);
				Generator generator = (Generator) field.get(null);
				generator.generateSource(fileStream);
			} catch (Exception e) {
				++errors;
				e.printStackTrace(System.err);
			}
		}
		// Counts every writer opened, including those from a generator that later failed.
		if (fileStream.files != 0) {
			System.out.println("Generated " + fileStream.files + " source files to " + fileStream.base.getPath());
		}
		if (errors > 0) {
			System.exit(1);
		}
	}

	private static class FilesystemStream implements FileStream {
		public File base;
		public FilesystemStream(File base) {
			this.base = base;
		}
		public int files = 0;
		public Writer newWriter(String relativeName) throws IOException {
			File target = new File(base, relativeName);
			// Creates missing folders so names may contain subfolder paths.
			target.getParentFile().mkdirs();
			++files;
			return new FileWriter(target);
		}
	}
	
	// Read resource by name using classloader
	public static String getResource(ClassLoader loader, String name) throws IOException {
		InputStream input = loader.getResourceAsStream(name);
		if (input == null) {
			// Prints the class path to help locate a resource the loader could not find.
			System.err.println("java.class.path=" + System.getProperty("java.class.path"));
			throw new FileNotFoundException(name);
		}
		// No charset is given, so the platform default encoding is used.
		Reader reader = new InputStreamReader(input);
		try {
			return readAll(reader);
		} finally {
			reader.close();
			input.close();
		}
	}
	// Accumulate characters from given reader and return the result as a string
	public static String readAll(Reader reader) throws IOException {
		StringWriter writer = new StringWriter();
		copyAll(reader, writer);
		writer.close();
		return writer.toString();
	}
	public static void copyAll(Reader in, Writer out) throws IOException {
		char[] buf = new char[4096];
		int n;
		// Stops when read returns -1 at end of stream.
		while (0 < (n = in.read(buf, 0, buf.length)))
			out.write(buf, 0, n);
	}
	// Replace each {i} marker in pattern with values[i]
	public static String format(String pattern, String[] values) {
		for (int i = 0; i < values.length; ++i) {
			// The marker is a regex, so the braces are escaped; for i = 0 it matches "{0}".
			String marker = "\\{" + i + "\\}";
			try {
				// Values are applied in index order, so a "{1}" inside values[0] is replaced in
				// the next pass. The value is quoted, so "$" and "\" in it are written as they
				// stand; a failing call is printed with its inputs and rethrown.
				pattern = pattern.replaceAll(marker, Matcher.quoteReplacement(values[i]));
			} catch (RuntimeException e) {
				System.err.println(enquote(pattern) + ".replaceAll(" + enquote(marker) + ", " + enquote(values[i]) + ")");
				throw e;
			}
		}
		return pattern;
	}
	// Return source as a quoted Java string literal with escapes
	public static String enquote(String source) {
		// Null gives the unquoted text "null".
		if (source == null) return String.valueOf(source);
		
		StringBuffer result = new StringBuffer("\"");
		
        char[] chars = new char[source.length()];
        source.getChars(0, chars.length, chars, 0);
		int start = 0;
		for (int i = start; i < chars.length; ++i) {
			char c = chars[i];
			switch (c) {
			case '\\':
			case '"':
				result.append(chars, start, i - start);
				result.append("\\");
				// start stays on the quote or backslash, so it is copied after the inserted
				// backslash: a"b becomes "a\"b".
				start = i; // Backslash inserted before quote
				break;
			default:
				if (c < ' ' || c > '~') {
					result.append(chars, start, i - start);
					result.append("\\u");
					String hex = Integer.toHexString(c);
					for (int fill = hex.length(); fill < 4; ++fill) result.append('0');
					result.append(hex);
					start = i + 1; // skip the escaped character
				}
				break;
			}
		}

		// Copies the text after the last escaped character.
		if (start < chars.length) result.append(chars, start, chars.length - start);

		result.append("\"");
		return result.toString();
	}
}
