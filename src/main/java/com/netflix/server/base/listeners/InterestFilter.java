/*
 * Holds a filter expression string plus an optional precompiled form used for matching. Each
 * public builder fixes the entity's external name and the property, the caller supplies the value,
 * and its finish() builds a CompiledFilter for the matching MutatedEntity before the base finish()
 * formats the expression and passes both to the package-private constructor. For example, new
 * ResponseCodeFilterBuilder().withCode(404).finish() yields "response_code.value = '404'" with a
 * compiled filter already attached. A filter built with the public constructor has no compiled
 * form until setCompiledFilter is called.
 */
package com.netflix.server.base.listeners;

/**
 * An object representing a filter to put on object mutations of an entity.
 */
public class InterestFilter {

    /**
     * These come from the enum's external names: "response_code" for ResponseCode, and the
     * lower-cased names "header" and "cookie" for the other two.
     */
    public static final String ENTITY_RESPONSE_CODE = MutatedEntity.ResponseCode.externalName();
    public static final String ENTITY_HEADER = MutatedEntity.Header.externalName();
    public static final String ENTITY_COOKIE = MutatedEntity.Cookie.externalName();
    public static final String PROPERTY_NAME = "name";
    public static final String PROPERTY_VALUE = "value";
    private final String filter;
    /**
     * Not final: it stays null until the package-private constructor or setCompiledFilter supplies
     * it, and isCompiled reports which case holds.
     */
    private CompiledFilter compiledFilter;

    /**
     * Use the custom {@link FilterBuilder} implementations to construct the filter.
     *
     * @param filter
     *            The filter expression.
     */
    public InterestFilter(String filter) {
        // Leaves compiledFilter null, so isCompiled() returns false for filters made this way.
        this.filter = filter;
    }

    InterestFilter(String filter, CompiledFilter compiledFilter) {
        this.filter = filter;
        this.compiledFilter = compiledFilter;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("InterestFilter");
        sb.append("{filter='").append(filter).append('\'');
        sb.append(", compiledFilter=").append(compiledFilter);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Gets the filter expression.
     *
     * @return the filter expression.
     */
    public String getFilter() {
        return filter;
    }

    CompiledFilter getCompiledFilter() {
        return compiledFilter;
    }

    boolean isCompiled() {
        return null != compiledFilter;
    }

    void setCompiledFilter(CompiledFilter filter) {
        compiledFilter = filter;
    }

    private abstract static class FilterBuilder {

        protected String value;
        protected String entity;
        protected String property;
        protected CompiledFilter compiledFilter;

        public InterestFilter finish() {
            // If no value was set, String.format writes "null" inside the quotes.
            return new InterestFilter(String.format("%s.%s = '%s'", entity, property, value), compiledFilter);
        }
    }

    public static class ResponseCodeFilterBuilder extends FilterBuilder {

        public ResponseCodeFilterBuilder() {
            entity = ENTITY_RESPONSE_CODE;
            property = PROPERTY_VALUE;
        }

        /**
         * The code is stored in decimal string form, e.g. 503 becomes "503".
         */
        public ResponseCodeFilterBuilder withCode(int code) {
            value = String.valueOf(code);
            return this;
        }

        @Override
        public InterestFilter finish() {
            // This must run before super.finish(), because the base method passes the
            // compiledFilter field into the new InterestFilter.
            compiledFilter = new CompiledFilter(MutatedEntity.ResponseCode, property, value);
            return super.finish();
        }
    }

    public static class HeaderFilterBuilder extends FilterBuilder {

        public HeaderFilterBuilder() {
            entity = ENTITY_HEADER;
            property = PROPERTY_NAME;
        }

        public HeaderFilterBuilder withName(String name) {
            value = name;
            return this;
        }

        @Override
        public InterestFilter finish() {
            compiledFilter = new CompiledFilter(MutatedEntity.Header, property, value);
            return super.finish();
        }
    }

    public static class CookieFilterBuilder extends FilterBuilder {

        public CookieFilterBuilder() {
            entity = ENTITY_COOKIE;
            property = PROPERTY_NAME;
        }

        public CookieFilterBuilder withName(String name) {
            value = name;
            return this;
        }

        @Override
        public InterestFilter finish() {
            compiledFilter = new CompiledFilter(MutatedEntity.Cookie, property, value);
            return super.finish();
        }
    }
}
