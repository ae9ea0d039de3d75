// Stand-in for Crowd's PropertyRestriction (Bamboo host API): the property contains the value, ignoring case.
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class PropertyRestriction<V> implements SearchRestriction {
    private final Property<V> property;
    private final V value;

    public PropertyRestriction(Property<V> property, V value) {
        this.property = property;
        this.value = value;
    }

    @Override
    public boolean matches(Function<String, String> values) {
        return StringUtils.containsIgnoreCase(values.apply(property.getPropertyName()), String.valueOf(value));
    }
}
