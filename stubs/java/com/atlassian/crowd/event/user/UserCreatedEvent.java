// Stand-in for Crowd's UserCreatedEvent (Bamboo host API).
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.User;

public class UserCreatedEvent {
    private final User user;

    public UserCreatedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
