package netflix.util.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.file.Files;

import org.junit.Test;

public class GenerateFilesTest {

    /** The generator main is given by name: it writes one class from a pattern. */
    @SuppressWarnings("unused")
    private static final Generator GREETER = new Generator() {
        public void generateSource(FileStream target) throws IOException {
            Writer w = target.newWriter("gen/pkg/Greeter.java");
            w.write(GenerateFiles.format("package {0};\npublic class {1} { String s = ", new String[] {"gen.pkg", "Greeter"}));
            w.write(GenerateFiles.enquote("say \"hi\"\n") + "; }\n");
            w.close();
        }
    };

    @Test
    public void mainWritesTheNamedGeneratorsFilesUnderTheBaseFolder() throws Exception {
        File base = Files.createTempDirectory("codegen").toFile();
        PrintStream saved = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            GenerateFiles.main(new String[] {base.getPath(), GenerateFilesTest.class.getName() + ".GREETER"});
        } finally {
            System.setOut(saved);
        }
        assertTrue(buf.toString(), buf.toString().contains("Generated 1 source files to " + base.getPath()));
        File out = new File(base, "gen/pkg/Greeter.java");
        String text = GenerateFiles.readAll(new FileReader(out));
        assertEquals("package gen.pkg;\npublic class Greeter { String s = \"say \\\"hi\\\"\\u000a\"; }\n", text);
    }

    @Test
    public void formatWritesDollarSignsAndBackslashesOfValuesAsTheyStand() {
        assertEquals("Class c = Outer$Inner.class; String p = \"C:\\\\dir\";",
                GenerateFiles.format("Class c = {0}.class; String p = {1};",
                        new String[] {"Outer$Inner", GenerateFiles.enquote("C:\\dir")}));
    }
}
