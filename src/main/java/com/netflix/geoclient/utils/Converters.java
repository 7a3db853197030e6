/*
 * XStream converters that map the geo override and country metadata types to and from nested
 * nodes. The two response converters write each list entry under an override or country node and
 * hand it to context.convertAnother, which dispatches to the converter XStream holds for the
 * element type. On reading, they collect only children with that node name. The element converters
 * always write the required fields and write optional ones only when non-null; on reading they
 * skip unknown child names. Numeric text goes through the getLong and getInteger helpers, which
 * fall back to a value instead of throwing.
 */
package com.netflix.geoclient.utils;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.netflix.geoclient.GeoPolicy;
import com.netflix.geoclient.dao.GeoCountryMetadata;
import com.netflix.geoclient.dao.GeoCountryMetadataResponse;
import com.netflix.geoclient.dao.GeoOverride;
import com.netflix.geoclient.dao.GeoOverrideResponse;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

/**
 * The name constants below are shared by marshal and unmarshal, so changing one alters both the
 * written and the accepted format.
 */
public final class Converters {
    private static final String NODE_OVERRIDE = "override";
    private static final String NODE_COUNTRY = "country";
    private static final String ELEM_CREATE_TS = "createTS";
    private static final String ELEM_LAST_UPDATE_TS = "lastUpdateTS";
    private static final String ELEM_EXPIRE_TS = "expirationTS";
    private static final String ELEM_TYPE = "type";
    private static final String ELEM_ID = "id";
    private static final String ELEM_STATUS = "status";
    private static final String ELEM_DESCRIPTION = "description";
    private static final String ELEM_UPDATED_BY = "updatedBy";
    private static final String ELEM_COUNTRY = "country";
    private static final String ELEM_COUNTRY_STATUS = "countryStatus";
    private static final String ELEM_CONTRACT_COUNTRY = "contractCountry";
    private static final String ELEM_REASON = "reason";
    private static final String ELEM_ASN = "asn";
    private static final String ELEM_REGION_CODE = "regionCode";

    /**
     * GeoOverrideResponse converter
     *
     */
    public static class OverrideResponseConverter implements Converter {
        /**
         * Matches the exact class only, so a subclass of GeoOverrideResponse is not handled here.
         */
        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class clazz) {
            return GeoOverrideResponse.class.equals(clazz);

        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            GeoOverrideResponse response = (GeoOverrideResponse) source;
            // Each override gets its own override node, and an empty list writes no children. The
            // node's content comes from the converter XStream selects for GeoOverride, such as
            // OverrideConverter.
            for (GeoOverride override : response.getOverrides()) {
                writer.startNode(NODE_OVERRIDE);
                context.convertAnother(override);
                writer.endNode();
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // A fresh response is built per call, and its list is assigned only after every child
            // has been read.
            GeoOverrideResponse response = new GeoOverrideResponse();
            List<GeoOverride> overrides = Lists.newArrayList();

            // Children other than override are stepped into and back out without being read.
            // moveDown and moveUp must stay paired, or the reader loses its place in the tree.
            while (reader.hasMoreChildren()) {
                reader.moveDown();

                String nodeName = reader.getNodeName();
                if (NODE_OVERRIDE.equals(nodeName)) {
                    overrides.add((GeoOverride) context.convertAnother(response, GeoOverride.class));
                }
                reader.moveUp();
            }
            response.setOverrides(overrides);
            return response;
        }
    }

    /**
     * GeoOverride converter
     *
     */
    public static class OverrideConverter implements Converter {

        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class clazz) {
            return GeoOverride.class.equals(clazz);

        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            GeoOverride override = (GeoOverride) source;
            // REQUIRED elements
            writer.startNode(ELEM_ID);
            // Written unconditionally and in this order: id, type, country, updatedBy, then
            // whichever optional nodes are set.
            writer.setValue(override.getId());
            writer.endNode();
            writer.startNode(ELEM_TYPE);
            writer.setValue(override.getType());
            writer.endNode();
            writer.startNode(ELEM_COUNTRY);
            writer.setValue(override.getCountry());
            writer.endNode();
            writer.startNode(ELEM_UPDATED_BY);
            writer.setValue(override.getUpdatedBy());
            writer.endNode();
            // OPTIONAL elements
            if (override.getExpirationTS() != null) {
                writer.startNode(ELEM_EXPIRE_TS);
                // Timestamps are written as decimal text by String.valueOf, which is the form
                // getLong parses back.
                writer.setValue(String.valueOf(override.getExpirationTS()));
                writer.endNode();
            }
            if (override.getCreateTS() != null) {
                writer.startNode(ELEM_CREATE_TS);
                writer.setValue(String.valueOf(override.getCreateTS()));
                writer.endNode();
            }
            if (override.getLastUpdateTS() != null) {
                writer.startNode(ELEM_LAST_UPDATE_TS);
                writer.setValue(String.valueOf(override.getLastUpdateTS()));
                writer.endNode();
            }
            if (override.getCountryStatus() != null) {
                writer.startNode(ELEM_COUNTRY_STATUS);
                writer.setValue(String.valueOf(override.getCountryStatus()));
                writer.endNode();
            }
            if (override.getReason() != null) {
                writer.startNode(ELEM_REASON);
                writer.setValue(override.getReason());
                writer.endNode();
            }
            if (override.getAsn() != null) {
                writer.startNode(ELEM_ASN);
                writer.setValue(override.getAsn());
                writer.endNode();
            }
            if (override.getRegionCode() != null) {
                writer.startNode(ELEM_REGION_CODE);
                writer.setValue(override.getRegionCode());
                writer.endNode();
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            GeoOverride override = new GeoOverride();
            // Children may come in any order. A later duplicate node overwrites an earlier one,
            // and names not matched below are skipped.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();

                if (ELEM_ID.equals(nodeName)) {
                    override.setId(reader.getValue());
                } else if (ELEM_TYPE.equals(nodeName)) {
                    override.setType(reader.getValue());
                } else if (ELEM_TYPE.equals(nodeName)) {
                    override.setType(reader.getValue());
                } else if (ELEM_COUNTRY.equals(nodeName)) {
                    override.setCountry(reader.getValue());
                } else if (ELEM_UPDATED_BY.equals(nodeName)) {
                    override.setUpdatedBy(reader.getValue());
                } else if (ELEM_EXPIRE_TS.equals(nodeName)) {
                    // A timestamp that fails to parse becomes 0 rather than null. An absent node
                    // leaves the field as new GeoOverride() set it.
                    override.setExpirationTS(getLong(reader.getValue()));
                } else if (ELEM_CREATE_TS.equals(nodeName)) {
                    override.setCreateTS(getLong(reader.getValue()));
                } else if (ELEM_LAST_UPDATE_TS.equals(nodeName)) {
                    override.setLastUpdateTS(getLong(reader.getValue()));
                } else if (ELEM_COUNTRY_STATUS.equals(nodeName)) {
                    // an unparsable countryStatus is left unset
                    override.setCountryStatus(getInteger(reader.getValue(), null));
                } else if (ELEM_REASON.equals(nodeName)) {
                    override.setReason(reader.getValue());
                } else if (ELEM_ASN.equals(nodeName)) {
                    override.setAsn(reader.getValue());
                } else if (ELEM_REGION_CODE.equals(nodeName)) {
                    override.setRegionCode(reader.getValue());
                }

                reader.moveUp();
            }
            return override;
        }
    }

    /**
     * GeoCountryResponse converter
     *
     */
    public static class CountryResponseConverter implements Converter {
        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class clazz) {
            return GeoCountryMetadataResponse.class.equals(clazz);

        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            GeoCountryMetadataResponse response = (GeoCountryMetadataResponse) source;
            // Same pattern as OverrideResponseConverter: one country node per entry, with the
            // content delegated through convertAnother.
            for (GeoCountryMetadata country : response.getCountries()) {
                writer.startNode(NODE_COUNTRY);
                context.convertAnother(country);
                writer.endNode();
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            GeoCountryMetadataResponse response = new GeoCountryMetadataResponse();
            List<GeoCountryMetadata> countries = Lists.newArrayList();

            // Only country children are converted; others are stepped over.
            while (reader.hasMoreChildren()) {
                reader.moveDown();

                String nodeName = reader.getNodeName();
                if (NODE_COUNTRY.equals(nodeName)) {
                    countries.add((GeoCountryMetadata) context.convertAnother(response, GeoCountryMetadata.class));
                }
                reader.moveUp();
            }
            response.setCountries(countries);
            return response;
        }
    }

    /**
     * GeoCountryMetadata converter
     *
     */
    public static class CountryConverter implements Converter {

        /**
         * Written in place of a missing status, so every marshalled country carries a status node.
         */
        private final Integer DEFAULT_STATUS = 1;

        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class clazz) {
            return GeoCountryMetadata.class.equals(clazz);

        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            GeoCountryMetadata country = (GeoCountryMetadata) source;
            // REQUIRED elements
            writer.startNode(ELEM_ID);
            writer.setValue(country.getId());
            writer.endNode();
            writer.startNode(ELEM_STATUS);
            // Objects.firstNonNull gives getStatus() when it is set, else DEFAULT_STATUS; a null
            // status is written as "1".
            writer.setValue(String.valueOf(Objects.firstNonNull(country.getStatus(), DEFAULT_STATUS)));
            writer.endNode();
            // OPTIONAL elements
            if (country.getDescription() != null) {
                writer.startNode(ELEM_DESCRIPTION);
                writer.setValue(country.getDescription());
                writer.endNode();
            }
            if (country.getCreateTS() != null) {
                writer.startNode(ELEM_CREATE_TS);
                writer.setValue(String.valueOf(country.getCreateTS()));
                writer.endNode();
            }
            if (country.getLastUpdateTS() != null) {
                writer.startNode(ELEM_LAST_UPDATE_TS);
                writer.setValue(String.valueOf(country.getLastUpdateTS()));
                writer.endNode();
            }
            if (country.getContractCountry() != null) {
                writer.startNode(ELEM_CONTRACT_COUNTRY);
                writer.setValue(country.getContractCountry());
                writer.endNode();
            }
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // Reads id, status, timestamps, description and contractCountry in any order; other
            // names are skipped.
            GeoCountryMetadata country = new GeoCountryMetadata();

            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();

                if (ELEM_ID.equals(nodeName)) {
                    country.setId(reader.getValue());
                } else if (ELEM_STATUS.equals(nodeName)) {
                    // A status that does not parse as an integer, such as "abc", becomes
                    // GeoPolicy.Status.ALLOW.asInt() instead. An absent status node leaves the
                    // field untouched.
                    country.setStatus(getInteger(reader.getValue(), GeoPolicy.Status.ALLOW.asInt()));
                } else if (ELEM_CREATE_TS.equals(nodeName)) {
                    country.setCreateTS(getLong(reader.getValue()));
                } else if (ELEM_LAST_UPDATE_TS.equals(nodeName)) {
                    country.setLastUpdateTS(getLong(reader.getValue()));
                } else if (ELEM_DESCRIPTION.equals(nodeName)) {
                    country.setDescription(reader.getValue());
                } else if (ELEM_CONTRACT_COUNTRY.equals(nodeName)) {
                    country.setContractCountry(reader.getValue());
                }

                reader.moveUp();
            }
            return country;
        }

    }

    /**
     * Parses a decimal long and returns 0 for null or unparsable text, such as "12a" or a value
     * beyond the long range. Catching Throwable keeps any parse failure from escaping.
     */
    private static Long getLong(String v) {
        try {
            return Long.valueOf(v);
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    /**
     * Same as getLong, but returns defaultInteger (which may be null) when v does not parse as an
     * int; for example "99999999999" overflows int and yields the default.
     */
    private static Integer getInteger(String v, Integer defaultInteger) {
        try {
            return Integer.valueOf(v);
        } catch (Throwable ignored) {
        }
        return defaultInteger;
    }


}
