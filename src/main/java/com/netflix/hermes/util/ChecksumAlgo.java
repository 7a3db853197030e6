/*
 * Hashes a byte array or a whole file with CRC32 or MD5 and returns the hash bytes as padded
 * Base64 text, so equal content always gives equal strings.
 */
package com.netflix.hermes.util;

import java.io.File;
import java.io.IOException;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

/**
 * Checksums are the Base64 text of the hash bytes (CRC32: the 4 bytes MetaData turns into a number).
 */
public enum ChecksumAlgo {
    CRC32(Hashing.crc32()),
    MD5(Hashing.md5());

    private final HashFunction hashFunction;

    ChecksumAlgo(HashFunction hashFunction) {
        this.hashFunction = hashFunction;
    }

    public String calculateChecksum(byte[] content) {
        // CRC32's 4 bytes encode to 8 characters ending in "==", and MD5's 16 bytes encode to 24
        // characters, also ending in "==".
        return BaseEncoding.base64().encode(hashFunction.hashBytes(content).asBytes());
    }

    public String calculateChecksum(File file) {
        try {
            return BaseEncoding.base64().encode(Files.hash(file, hashFunction).asBytes());
        } catch (IOException e) {
            // A read failure becomes an unchecked exception, so callers need no IOException
            // handling.
            throw new IllegalStateException("could not read " + file, e);
        }
    }
}
