// Stand-in for Crowd's EntityQuery (Bamboo host API): what to search, the restriction, the window.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

public class EntityQuery<T> {
    public static final int ALL_RESULTS = -1;

    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction restriction;
    private final int startIndex;
    private final int maxResults;

    /**
     * Nothing is checked here, whereas Crowd's EntityQuery rejects a negative start index and a
     * maxResults below 1 other than ALL_RESULTS.
     */
    public EntityQuery(EntityDescriptor entityDescriptor, SearchRestriction restriction, int startIndex, int maxResults) {
        this.entityDescriptor = entityDescriptor;
        this.restriction = restriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    public SearchRestriction getSearchRestriction() {
        return restriction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
