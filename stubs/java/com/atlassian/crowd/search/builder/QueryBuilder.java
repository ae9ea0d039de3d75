// Stand-in for Crowd's QueryBuilder (Bamboo host API).
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

public class QueryBuilder {
    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<T>(entity);
    }

    public static class PartialEntityQuery<T> {
        private final EntityDescriptor entity;
        private SearchRestriction restriction;
        private int startIndex;

        PartialEntityQuery(EntityDescriptor entity) {
            this.entity = entity;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            this.restriction = restriction;
            return this;
        }

        public PartialEntityQuery<T> startingAt(int index) {
            this.startIndex = index;
            return this;
        }

        /**
         * Without with(), the restriction stays null here, whereas Crowd's builder uses its null
         * restriction, which matches everything.
         */
        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<T>(entity, restriction, startIndex, maxResults);
        }
    }
}
