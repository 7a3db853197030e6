/*
 * Writes generated sources, opening every output through the given FileStream.
 */
package netflix.util.codegen;

import java.io.IOException;

public interface Generator {
	public void generateSource(FileStream target) throws IOException;
}
