package com.netflix.cryptexclient.util;

import java.util.zip.CRC32;

/**
 * The CRC32 that envelopes carry over their fields.
 */
public class NFCRC32 {
    private final CRC32 crc = new CRC32();

    public void update(byte[] b) {
        crc.update(b, 0, b.length);
    }

    public long getValue() {
        return crc.getValue();
    }
}
