// Stand-in for Crowd's Combine (Bamboo host API): a restriction that holds when any part holds.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

import java.util.function.Function;

public class Combine {
    public static SearchRestriction anyOf(SearchRestriction... restrictions) {
        return (Function<String, String> values) -> {
            for (SearchRestriction restriction : restrictions) {
                if (restriction.matches(values)) {
                    return true;
                }
            }
            return false;
        };
    }
}
