// Stand-in for Crowd's User (Bamboo host API).
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

    String getEmailAddress();

    boolean isActive();
}
