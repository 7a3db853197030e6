/*
 * Builds an immutable record of a country's geo status, contract country, description and
 * timestamps through the nested Builder. The Builder resolves country ids with
 * NFCountry.findInstance and maps status codes with Status.valueOf. Bad input is replaced with
 * fallbacks (UNKNOWN_REGION, REJECT) or left unset, so it does not fail the build. build() then
 * defaults the contract country to the main country. Equality, hashing and ordering depend only on
 * the country, so records that differ only in status or timestamps collide in sets and maps.
 */
package com.netflix.geoclient;

import com.netflix.geoclient.GeoPolicy.Status;
import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;

public class CountryMetadata implements Comparable<CountryMetadata> {
    private static final ILog LOGGER = LogManager.getLogger(CountryMetadata.class);
    /**
     * Status used when Status.valueOf rejects the code with an IllegalArgumentException.
     */
    private static final Status FALLBACK_STATUS = Status.REJECT;
    /**
     * Country used when looking up the id passed to newBuilder throws.
     */
    private static final ISOCountry FALLBACK_COUNTRY = NFCountry.UNKNOWN_REGION;

    public static final class Builder {
        private ISOCountry country;
        private ISOCountry contractCountry;

        private Status status;
        private String description;

        private long createTS;
        private long lastUpdatedTS;

        public static Builder newBuilder(final String id) {
            return new Builder(id);
        }

        private Builder(final String id) {
            try {
                // Any Throwable from the lookup, checked or not, is swallowed and replaced by the
                // fallback, so constructing a Builder never throws.
                country = NFCountry.findInstance(id);
            } catch (Throwable t) {
                country = FALLBACK_COUNTRY;
            }
        }

        public Builder status(Integer statusCode) {
            try {
                // statusCode must not be null: unboxing it would throw a NullPointerException,
                // which this catch does not handle. If status() is never called, the built status
                // stays null.
                status = Status.valueOf(statusCode.intValue());
            } catch (IllegalArgumentException e) {
                LOGGER.warn(e);
                status = FALLBACK_STATUS;
            }
            return this;
        }

        public Builder contractCountry(String countryId) {
            try {
                // A null id is skipped, and a failed lookup is only logged. In both cases
                // contractCountry keeps its earlier value, which is null unless set before, so
                // build() falls back to the main country.
                if (countryId != null) {
                    contractCountry = NFCountry.findInstance(countryId);
                }
            } catch (Throwable t) {
                LOGGER.warn("Invalid contract country: ", t);
            }
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder createTS(Long createTS) {
            // Auto-unboxing means a null Long throws a NullPointerException; timestamps that are
            // never set stay 0.
            this.createTS = createTS;
            return this;
        }

        public Builder lastUpdatedTS(Long lastUpdatedTS) {
            this.lastUpdatedTS = lastUpdatedTS;
            return this;
        }

        public CountryMetadata build() {
            // The default is written back into the Builder itself, so later build() calls on the
            // same Builder see it as already set.
            if (contractCountry == null) {
                contractCountry = country;
            }
            return new CountryMetadata(this);
        }
    }

    private final ISOCountry _country;
    private final ISOCountry _contractCountry;

    private final Status _status;
    private final long _createTS;
    private final long _lastUpdatedTS;
    private final String _description;

    private CountryMetadata(final Builder builder) {
        _country = builder.country;
        _contractCountry = builder.contractCountry;

        _status = builder.status;
        _createTS = builder.createTS;
        _lastUpdatedTS = builder.lastUpdatedTS;
        _description = builder.description;
    }

    public ISOCountry getCountry() {
        return _country;
    }

    public ISOCountry getContractCountry() {
        return _contractCountry;
    }

    public Status getStatus() {
        return _status;
    }

    public String getDescription() {
        return _description;
    }

    public long getCreatTS() {
        return _createTS;
    }

    public long getLastUpdateTS() {
        return _lastUpdatedTS;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else {
            if (o instanceof CountryMetadata) {
                // Only the country decides equality; status, contract country, description and
                // timestamps are ignored.
                return _country.equals(((CountryMetadata)o).getCountry());
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // Hashes the country id, so records for the same country land in the same bucket.
        return _country.getId().hashCode();
    }

    @Override
    public int compareTo(CountryMetadata o) {
        // A null argument gives -1, placing this record before null; otherwise records follow the
        // natural order of their country ids.
        if (o == null) {
            return -1;
        } else {
            // 'o' is not null
            return _country.getId().compareTo(o.getCountry().getId());
        }
    }
}
