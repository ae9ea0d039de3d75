// Stand-in for atlassian-scheduler's JobId (Bamboo host API).
package com.atlassian.scheduler.config;

/**
 * Equality and hash follow the wrapped string.
 */
public final class JobId {
    private final String id;

    private JobId(String id) {
        this.id = id;
    }

    public static JobId of(String id) {
        return new JobId(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JobId && ((JobId) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
