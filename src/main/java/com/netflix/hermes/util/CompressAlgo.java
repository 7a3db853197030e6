/*
 * Compresses and decompresses content either in memory or file to file. With none the input comes
 * straight back, and zlib uses the Deflater/Inflater format on both paths, so bytes compressed by
 * one path can be decompressed by the other. The file methods write to new temp files that the
 * caller owns and must delete. With none they return the very File they were given, so deleting
 * that result deletes the input.
 */
package com.netflix.hermes.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import com.google.common.io.ByteStreams;

/**
 * Compression of a data entry's content: none, or zlib (Deflater/Inflater).
 * Files are compressed into new temp files; the original is left as it is.
 */
public enum CompressAlgo {
    none,
    zlib;

    public byte[] compress(byte[] content) {
        if (this == none) {
            return content;
        }
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(content);
            deflater.finish();
            // The initial size is only a hint and the stream grows as needed; a 1000-byte input,
            // for example, starts with a 564-byte buffer.
            ByteArrayOutputStream out = new ByteArrayOutputStream(content.length / 2 + 64);
            byte[] buf = new byte[8192];
            while (!deflater.finished()) {
                // Each deflate call fills at most 8192 bytes, so the loop repeats until everything
                // that finish() asked for has been flushed.
                out.write(buf, 0, deflater.deflate(buf));
            }
            return out.toByteArray();
        } finally {
            deflater.end();
        }
    }

    public byte[] decompress(byte[] content) throws DataFormatException {
        if (this == none) {
            return content;
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(content);
            ByteArrayOutputStream out = new ByteArrayOutputStream(content.length * 2 + 64);
            byte[] buf = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Zero output while the input is exhausted or a preset dictionary is required
                // means the stream cannot progress, and throwing here stops an endless loop on
                // truncated data.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated compressed content");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            inflater.end();
        }
    }

    public File compress(File file) throws IOException {
        if (this == none) {
            return file;
        }
        File target = File.createTempFile("hermes-", "." + name());
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new DeflaterOutputStream(new FileOutputStream(target))) {
            ByteStreams.copy(in, out);
        }
        return target;
    }

    public File decompress(File file) throws IOException, DataFormatException {
        if (this == none) {
            return file;
        }
        File target = File.createTempFile("hermes-", ".data");
        try (InputStream in = new InflaterInputStream(new FileInputStream(file));
             OutputStream out = new FileOutputStream(target)) {
            ByteStreams.copy(in, out);
        } catch (ZipException e) {
            throw new DataFormatException(e.getMessage());
        }
        return target;
    }
}
