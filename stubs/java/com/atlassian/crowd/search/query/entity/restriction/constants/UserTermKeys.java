// Stand-in for Crowd's UserTermKeys (Bamboo host API).
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

/**
 * Property names for search restrictions; USERNAME looks up "name".
 */
public class UserTermKeys {
    public static final Property<String> USERNAME = new Property<String>("name");
    public static final Property<String> FIRST_NAME = new Property<String>("firstName");
    public static final Property<String> LAST_NAME = new Property<String>("lastName");
    public static final Property<String> DISPLAY_NAME = new Property<String>("displayName");
    public static final Property<String> EMAIL = new Property<String>("email");
}
