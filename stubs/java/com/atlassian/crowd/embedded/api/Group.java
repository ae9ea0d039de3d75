// Stand-in for Crowd's Group (Bamboo host API).
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
