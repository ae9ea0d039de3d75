// Stand-in for Crowd's GroupDeletedEvent (Bamboo host API).
package com.atlassian.crowd.event.group;

public class GroupDeletedEvent {
    private final String groupName;

    public GroupDeletedEvent(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
