package com.netflix.config;

import java.util.Collection;
import java.util.Map;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

/**
 * Tests the condition of a contextual property's entry: every key of the condition must have,
 * in the current context, one of the values listed for it. The function gives the current value
 * of a key.
 */
public class DefaultContextualPredicate implements Predicate<Map<String, Collection<String>>> {
    private final Function<String, String> getValueFromKeyFunction;

    public DefaultContextualPredicate(Function<String, String> getValueFromKeyFunction) {
        this.getValueFromKeyFunction = getValueFromKeyFunction;
    }

    @Override
    public boolean apply(Map<String, Collection<String>> conditions) {
        for (Map.Entry<String, Collection<String>> condition : conditions.entrySet()) {
            String value = getValueFromKeyFunction.apply(condition.getKey());
            if (!condition.getValue().contains(value)) {
                return false;
            }
        }
        return true;
    }
}
