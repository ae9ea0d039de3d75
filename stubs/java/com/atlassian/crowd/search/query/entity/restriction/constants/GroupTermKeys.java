// Stand-in for Crowd's GroupTermKeys (Bamboo host API).
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public class GroupTermKeys {
    public static final Property<String> NAME = new Property<String>("name");
}
