/*
 * Hands out a Writer for each named output a generator produces.
 */
package netflix.util.codegen;

import java.io.IOException;
import java.io.Writer;

public interface FileStream {
	public Writer newWriter(String name) throws IOException;
}
