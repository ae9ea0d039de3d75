// Stand-in for Crowd's Property (Bamboo host API): a named property of a user or group.
package com.atlassian.crowd.search.query.entity.restriction;

public class Property<V> {
    private final String propertyName;

    public Property(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
