// Stand-in for Crowd's UserDeletedEvent (Bamboo host API).
package com.atlassian.crowd.event.user;

public class UserDeletedEvent {
    private final String username;

    public UserDeletedEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
