// Stand-in for SAL's UserKey (Bamboo host API): the key of a user, here the username.
package com.atlassian.sal.api.user;

public final class UserKey {
    private final String id;

    public UserKey(String id) {
        this.id = id;
    }

    public String getStringValue() {
        return id;
    }
}
