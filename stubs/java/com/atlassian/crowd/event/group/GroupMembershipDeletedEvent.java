// Stand-in for Crowd's GroupMembershipDeletedEvent (Bamboo host API): a user left a group.
package com.atlassian.crowd.event.group;

public class GroupMembershipDeletedEvent {
    private final String entityName;
    private final String groupName;

    public GroupMembershipDeletedEvent(String entityName, String groupName) {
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
