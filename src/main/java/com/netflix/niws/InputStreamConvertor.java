package com.netflix.niws;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Reads a stream to its end.
 */
public class InputStreamConvertor {

    public static byte[] getBytesFromInputStream(InputStream is) throws IOException {
        return IOUtils.toByteArray(is);
    }
}
