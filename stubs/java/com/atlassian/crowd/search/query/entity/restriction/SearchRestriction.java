// Stand-in for Crowd's SearchRestriction (Bamboo host API); matches takes the entity's property values by name.
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.function.Function;

public interface SearchRestriction {
    boolean matches(Function<String, String> values);
}
