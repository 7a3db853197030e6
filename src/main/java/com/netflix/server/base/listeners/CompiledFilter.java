/*
 * Parses a filter string of the form entity.property = 'value' into an entity, a normalized
 * property name and a value, checking the entity name and property against MutatedEntity. The
 * result is stored on the InterestFilter, so each filter is parsed only once and later compile
 * calls return that same instance. equals and hashCode cover all three parts, so compiled filters
 * can be compared by value.
 */
package com.netflix.server.base.listeners;

import java.util.Scanner;
import java.util.regex.MatchResult;

/** Compiled version of {@link InterestFilter}. This class is not thread safe.*/
class CompiledFilter {

    /**
     * Group 1 allows letters and underscores, group 2 also allows digits, and group 3 takes
     * everything between the first and last quote because .+ is greedy, so x.y = 'a'b' yields x, y
     * and a'b.
     */
    private static final String DSL_REGEX = "([a-z_A-Z__]++)\\.([a-z_A-Z__0-9]++)\\s*=\\s*'(.+)'";

    public static final int DSL_REGEX_ENTITY_GROUP_INDEX = 1;

    public static final int DSL_REGEX_PROPERTY_GROUP_INDEX = 2;

    public static final int DSL_REGEX_VALUE_GROUP_INDEX = 3;

    private MutatedEntity mutatedEntity;

    private String propName;

    private String propValue;

    CompiledFilter(MutatedEntity mutatedEntity, String propName, String propValue) {
        this.mutatedEntity = mutatedEntity;
        this.propName = propName;
        this.propValue = propValue;
    }

    MutatedEntity getMutatedEntity() {
        return mutatedEntity;
    }

    String getPropName() {
        return propName;
    }

    String getPropValue() {
        return propValue;
    }

    /**
     * If the passed filter is not yet compiled, this method constructs an instance of {@link CompiledFilter}
     * and sets it to the filter and return it, otherwise, it simply returns the already compiled
     * instance of {@link CompiledFilter}
     *
     * @param filter To compile.
     *
     * @return Compiled filter.
     *
     * @throws IllegalArgumentException If the passed filter string is malformed.
     */
    static CompiledFilter compile(InterestFilter filter) throws IllegalArgumentException {
        // A filter compiled earlier is returned as is, without being checked again.
        if (filter.isCompiled()) {
            return filter.getCompiledFilter();
        }

        String filterString = filter.getFilter();
        Scanner scanner = new Scanner(filterString);
        // findInLine scans only up to the first line separator and returns null when the pattern
        // is absent there, which leads to the final throw.
        String next = scanner.findInLine(DSL_REGEX);
        String msg = String.format("Invalid filter string <%s>", filterString);
        if (null != next) {
            MatchResult match = scanner.match();
            String mutatedEntityStr, property, value;
            try {
                mutatedEntityStr = match.group(DSL_REGEX_ENTITY_GROUP_INDEX);
                property = match.group(DSL_REGEX_PROPERTY_GROUP_INDEX);
                value = match.group(DSL_REGEX_VALUE_GROUP_INDEX);
            } catch (IndexOutOfBoundsException e) {
                throw new IllegalArgumentException(msg, e);
            }

            MutatedEntity mutatedEntity;
            try {
                // An unknown entity name is rethrown with a message naming both the entity and the
                // whole filter.
                mutatedEntity = MutatedEntity.forExternalName(mutatedEntityStr);
            } catch (IllegalArgumentException e) {
                msg = String.format("Invalid entity: <%s> in the filter: <%s>.", mutatedEntityStr, filterString);
                throw new IllegalArgumentException(msg, e);
            }

            // The property is checked in the form written, then normalized below; only the
            // normalized name is stored and compared by equals.
            if (!mutatedEntity.isASupportedProperty(property)) {
                msg = String.format("Invalid property: <%s> in the filter: <%s>. Supported properties for the entity <%s> are <%s>",
                                    property, filterString, mutatedEntity.externalName(), mutatedEntity.getSupportedProperties());
                throw new IllegalArgumentException(msg);
            }

            property = mutatedEntity.normalizePropertyName(property);
            CompiledFilter compiledFilter = new CompiledFilter(mutatedEntity, property, value);
            // Cached before returning, so the next compile of this filter returns the same object.
            filter.setCompiledFilter(compiledFilter);
            return compiledFilter;
        }

        throw new IllegalArgumentException(msg);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CompiledFilter");
        sb.append("{mutatedEntity=").append(mutatedEntity);
        sb.append(", propName='").append(propName).append('\'');
        sb.append(", propValue='").append(propValue).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CompiledFilter that = (CompiledFilter) o;

        // The entity is compared by identity, which holds for enum constants.
        if (mutatedEntity != that.mutatedEntity) return false;
        if (propName != null ? !propName.equals(that.propName) : that.propName != null) return false;
        if (propValue != null ? !propValue.equals(that.propValue) : that.propValue != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal filters give equal hashes.
        int result = mutatedEntity != null ? mutatedEntity.hashCode() : 0;
        result = 31 * result + (propName != null ? propName.hashCode() : 0);
        result = 31 * result + (propValue != null ? propValue.hashCode() : 0);
        return result;
    }
}
