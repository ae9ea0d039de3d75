// Stand-in for Crowd's GroupMembershipCreatedEvent (Bamboo host API): a user joined a group.
package com.atlassian.crowd.event.group;

public class GroupMembershipCreatedEvent {
    private final String entityName;
    private final String groupName;

    public GroupMembershipCreatedEvent(String entityName, String groupName) {
        this.entityName = entityName;
        this.groupName = groupName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getGroupName() {
        return groupName;
    }
}
