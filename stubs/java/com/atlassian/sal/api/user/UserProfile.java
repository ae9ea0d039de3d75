// Stand-in for SAL's UserProfile (Bamboo host API).
package com.atlassian.sal.api.user;

public interface UserProfile {
    String getFullName();

    String getEmail();

    UserKey getUserKey();

    String getUsername();
}
