/*
 * Writes a jar holding only the compiled annotated nested class into a temporary folder whose name
 * contains a space. It then checks that NFDependencyCommandInfoUtils reads the annotation back
 * from the jar's URL. toURI encodes the space as %20, so the URL handed over is in encoded form.
 */
package com.netflix.platform.dependencycommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Assert;
import org.junit.Test;

import com.netflix.platform.dependencycommand.NFDependencyCommandInfoUtils.DependencyCommandInfo;

public class NFDependencyCommandInfoUtilsTest {

    /**
     * The test compares only commandDetails; the other values just complete the annotation.
     */
    @NFDependencyCommandInfo(commandDetails = "gets a user", fallbackStyle = NFDependencyCommandInfo.FallbackStyle.RemoteCache,
            fallbackDetails = "cache", customerImpact = NFDependencyCommandInfo.CustomerImpact.Insignificant)
    static class ADCGetUser {
    }

    @Test
    public void readsACommandFromAJarInAFolderWithASpace() throws Exception {
        File dir = new File(Files.createTempDirectory("commands").toFile(), "my commands");
        dir.mkdirs();
        File jar = new File(dir, "commands.jar");
        // Turning dots into slashes in the binary name gives the entry path, ending in
        // NFDependencyCommandInfoUtilsTest$ADCGetUser.class.
        String entry = ADCGetUser.class.getName().replace('.', '/') + ".class";
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new JarEntry(entry));
        // The class bytes are read from the test class path and copied 4 KB at a time; the loop
        // stops when read returns -1 at end of stream.
        InputStream in = getClass().getResourceAsStream("/" + entry);
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        in.close();
        // Closing writes the jar's central directory, without which the file could not be read as
        // a jar.
        out.close();

        List<DependencyCommandInfo> infos = NFDependencyCommandInfoUtils.getAnnotationsForResource(jar.toURI().toURL());
        Assert.assertEquals(1, infos.size());
        Assert.assertEquals("gets a user", infos.get(0).commandDetails);
    }
}
