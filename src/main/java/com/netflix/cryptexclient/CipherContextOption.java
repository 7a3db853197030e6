/*
 * Holds two settings for a cipher context: whether to add the encryption envelope, and an optional
 * IV. Instances come only from the nested Builder. The Builder edits one private instance and
 * hands it out on build(), so a second build needs a reset() or a new builder first. The IV is
 * copied both when it is set and when it is read, so a caller's array never shares storage with
 * the stored one. equals and hashCode compare both fields by content.
 */
package com.netflix.cryptexclient;

import java.util.Arrays;

public class CipherContextOption {
    
    /**
     * Defaults to true, so a builder that never calls setIsUsingEnvelope yields an option that
     * adds the envelope.
     */
    private boolean isUsingEnvelope = true;
    
    /**
     * Null means no IV was given; Arrays.equals and Arrays.hashCode handle null, so two options
     * without an IV compare equal.
     */
    private byte[] iv = null;
    
    /**
     * @return true if the encryption envelope should be added to the encrypted result.
     */
    public boolean isUsingEnvelope() {
        return isUsingEnvelope;
    }

    /**
     * Private, so the only way to get an instance is through Builder.
     */
    private CipherContextOption() {
        
    }

    /**
     * Build a {@code CipherContextOption}.
     * <p>
     * Example usage:
     * 
     * <p>
     * <code>
     * 
     *      CipherContextOption cipherContextOption = 
     *            CipherContextOption.newBuilder()
     *                  .setIsUsingEnvelope(false)
     *                  .build();
     * 
     * 
     *      
     *      CipherContextOption cipherContextOption2 = 
     *            CipherContextOption.newBuilder()
     *                  .reset()
     *                  .setIv(iv)
     *                  .build();
     * </code>
     * 
     * @return a CipherContextOption.Builder
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        
        /**
         * Set to null by build() until reset() installs a fresh instance, so setters and build
         * must not be called between those two steps.
         */
        private CipherContextOption option = null;

        private Builder() {
            this.option = new CipherContextOption();
        }
        
        public Builder setIsUsingEnvelope(boolean value) {
            this.option.setUsingEnvelope(value);
            return this;
        }
        
        public Builder setIv(byte [] iv) {
            // A null argument clears any IV set earlier instead of copying.
            if (iv  == null) {
                this.option.iv = null;
                return this;                
            }
            // Copying means later writes to the caller's array do not change the built option.
            byte [] myIv = new byte[iv.length];
            System.arraycopy(iv, 0, myIv, 0, iv.length);
            this.option.iv = myIv;
            return this;
        }
        
        /**
         * Resets the builder to start a new CipherContextOption.
         * 
         * @return this builder
         */
        public Builder reset() {
            // Discards any unbuilt settings and also makes the builder usable again after build().
            this.option = new CipherContextOption();
            return this;
        }

        /**
         * Build the configured CipherContextOption.
         * 
         * @return the configured CipherContextOption
         * @throws IllegalStateException if called more than once
         */
        public CipherContextOption build() {
            if (this.option == null) {
                throw new IllegalStateException("The method build() is already called on this builder");
            }

            CipherContextOption result = this.option;
            // Dropping the reference keeps this builder from mutating the option it just returned.
            this.option = null;
            return result;
        }

    }

    private void setUsingEnvelope(boolean isUsingEnvelope) {
        this.isUsingEnvelope = isUsingEnvelope;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (isUsingEnvelope ? 1231 : 1237);
        result = prime * result + Arrays.hashCode(iv);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CipherContextOption other = (CipherContextOption) obj;
        if (isUsingEnvelope != other.isUsingEnvelope)
            return false;
        if (!Arrays.equals(iv, other.iv))
            return false;
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CipherContextOption [isUsingEnvelope=");
        builder.append(isUsingEnvelope);
        builder.append(", iv=");
        builder.append(Arrays.toString(iv));
        builder.append("]");
        return builder.toString();
    }

    public byte[] getIv() {
        if (iv == null) {
            return null;
        }
        // Returns a fresh copy so callers cannot change the stored IV.
        byte [] result = new byte[iv.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        return result;
    }
}
