// Stand-in for SAL's UserManager (Bamboo host API): the user of the current request and user profiles.
package com.atlassian.sal.api.user;

public interface UserManager {
    UserProfile getRemoteUser();

    String getRemoteUsername();

    UserProfile getUserProfile(String username);

    boolean isAdmin(UserKey userKey);

    boolean isSystemAdmin(UserKey userKey);
}
