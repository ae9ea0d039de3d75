// Stand-in for Crowd's Restriction (Bamboo host API).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

/**
 * Builds a PropertyRestriction matching entities whose named property contains the value.
 */
public class Restriction {
    public static <V> RestrictionWithProperty<V> on(Property<V> property) {
        return new RestrictionWithProperty<V>(property);
    }

    public static class RestrictionWithProperty<V> {
        private final Property<V> property;

        RestrictionWithProperty(Property<V> property) {
            this.property = property;
        }

        public PropertyRestriction<V> containing(V value) {
            return new PropertyRestriction<V>(property, value);
        }
    }
}
