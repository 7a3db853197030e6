/*
 * Immutable record of a content's size, checksum and checksum algorithm, filled in through the
 * nested Builder and then read back through getters or printed by toString.
 */
package com.netflix.hermes.repository;

import com.netflix.hermes.util.ChecksumAlgo;

/**
 * Content information such as size and checksum of a content.
 * 
 */
class ContentInfo {
    /**
     * Sentinel size kept when the builder was never given a size.
     */
    static long INVALID_SIZE = -1;

    private final long size;
    private final String checksum;
    private final ChecksumAlgo checksumAlgo;

    public static class Builder {
        /**
         * With no setter calls, build yields size INVALID_SIZE with a null checksum and a null
         * algorithm.
         */
        private long size = INVALID_SIZE;
        private String checksum = null;
        private ChecksumAlgo checksumAlgo = null;

        public Builder() { }

        public Builder size(long value) {
            this.size = value;
            return this;
        }

        public Builder checksum(String value) {
            this.checksum = value;
            return this;
        }

        public Builder checksumAlgo(ChecksumAlgo value) {
            this.checksumAlgo = value;
            return this;
        }

        /**
         * Each call copies the builder's current values into a new instance, so later setter calls
         * do not change objects already built.
         */
        public ContentInfo build() {
            return new ContentInfo(this);
        }
    }

    private ContentInfo(Builder builder) {
        this.size = builder.size;
        this.checksum = builder.checksum;
        this.checksumAlgo = builder.checksumAlgo;
    }

    public long getSize() {
        return size;
    }

    public String getChecksum() {
        return checksum;
    }

    public ChecksumAlgo getChecksumAlgo() {
        return checksumAlgo;
    }

    @Override
    public String toString() {
        return String.format("size = %d, checksum = %s, checksumAlgo = %s", size, checksum, checksumAlgo);
    }
}
