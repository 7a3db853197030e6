/*
 * An immutable pair of version-count limits, built through Builder, with defaults of at most 30
 * and at least 20 versions. How the limits are applied is up to the repository and announce-log
 * code that receives the policy.
 */
package com.netflix.hermes.publisher;

public class PurgePolicy {
    /**
     * Built from an untouched Builder, so it holds max 30 and min 20.
     */
    public static PurgePolicy DEFAULT_PURGE_POLICY = new Builder().build();

    private final int maxNumOfVersions;
    private final int minNumOfVersions;

    public static class Builder {
        private int maxNumOfVersions = 30;
        private int minNumOfVersions = 20;

        public Builder maxNumOfVersions(int value) {
            this.maxNumOfVersions = value;
            return this;
        }

        public Builder minNumOfVersions(int value) {
            this.minNumOfVersions = value;
            return this;
        }

        /**
         * The builder's values are copied as they were set, with no range check or ordering check
         * between min and max.
         */
        public PurgePolicy build() {
            return new PurgePolicy(this);
        }
    }

    public PurgePolicy(Builder builder) {
        this.maxNumOfVersions = builder.maxNumOfVersions;
        this.minNumOfVersions = builder.minNumOfVersions;
    }

    public int getMaxNumOfVersions() {
        return maxNumOfVersions;
    }

    public int getMinNumOfVersions() {
        return minNumOfVersions;
    }

    @Override
    public String toString() {
        return String.format("maxNumOfVersions = %d, minNumOfVersions = %d", maxNumOfVersions, minNumOfVersions);
    }
}
