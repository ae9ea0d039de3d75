/*
 * Keeps the settings' lists of users with 2FA enabled and disabled in step with Crowd user and
 * group events, registering with the event publisher once its properties are set and unregistering
 * on destroy. A new user goes to the enabled list when the enable-for-all setting is true and to
 * the disabled list otherwise. Joining a 2FA-enabled group enrols a user not yet enabled. Leaving
 * one moves the user to the disabled list unless another enabled group still applies, with the
 * static tempUser and tempGroups carrying groups already left between successive removal events.
 * User and group deletions are handed to the settings.
 */
package com.lanvirio.twofactor.bamboo.eventlistener;

import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.event.user.UserDeletedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Auto enroll 2FA : when user is added in group for which 2FA is enabled.
 * Delete user and group actions.
 *
 */
public class MoTwoFactorUserEvent implements InitializingBean, DisposableBean {

    private EventPublisher eventPublisher;

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    /**
     * Name of the user whose recent group removals are held in tempGroups; static, so every
     * instance shares it, and a removal event for a different name resets the tracking.
     */
    private static String tempUser = "";

    /**
     * Groups the tracked user has already left; a group in this list does not count as keeping 2FA
     * on when the next removal for the same user is handled.
     */
    private static List<String> tempGroups = new ArrayList<>();

    public MoTwoFactorUserEvent(EventPublisher eventPublisher, MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginConfiguration pluginConfiguration)
    {
        this.eventPublisher = eventPublisher;
        this.settings = settings;
        this.pluginConfiguration = pluginConfiguration;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Without this registration none of the @EventListener methods below receive events;
        // destroy undoes it.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception
    {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onUserCreatedEvent(UserCreatedEvent userCreatedEvent)
    {
        LOGGER.debug("User Created : "+userCreatedEvent.getUser().getName());
        String username = userCreatedEvent.getUser().getName();
        // BooleanUtils.toBoolean treats a null setting as false, so new users then go to the
        // disabled list.
        if(BooleanUtils.toBoolean(settings.getEnable2FAForAllUsers()))
        {
            List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
            // The list is read, changed and written back through the setter; the name is appended
            // without checking whether it is already present.
            enable2FAForUsersList.add(username);
            settings.setEnable2FAForUsersList(enable2FAForUsersList);
        }
        else
        {
            List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
            disable2FAForUsersList.add(username);
            settings.setDisable2FAForUsersList(disable2FAForUsersList);
        }
    }

    /**
     * Both membership handlers are synchronized on this instance, so their list read-modify-writes
     * and their use of tempGroups do not interleave with each other.
     */
    @EventListener
    public synchronized void onGroupMembershipCreatedEvent(GroupMembershipCreatedEvent groupMembershipCreatedEvent)
    {
        LOGGER.debug("Group Membership Created : "+ groupMembershipCreatedEvent.getEntityName());
        String username = groupMembershipCreatedEvent.getEntityName();
        String groupName = groupMembershipCreatedEvent.getGroupName();

        List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();


//        A user not yet enabled is enrolled when added to a group for which 2FA is enabled, and removed from the disabled list.

        if(!settings.getEnable2FAForUsersList().contains(username)) {
            if (enable2FAForGroupsList.contains(groupName)) {
                List<String> enable2FAForUsersList = settings.getEnable2FAForUsersList();
                enable2FAForUsersList.add(username);
                settings.setEnable2FAForUsersList(enable2FAForUsersList);

                List<String> disable2FAForUsersList = settings.getDisable2FAForUsersList();
                if(disable2FAForUsersList.contains(username))
                {
                    // removeAll with a singleton drops every copy of the name, where
                    // remove(Object) would drop only the first.
                    disable2FAForUsersList.removeAll(Collections.singleton(username));
                    settings.setDisable2FAForUsersList(disable2FAForUsersList);
                }
            }
        }
        // Runs on every membership addition, enrolled or not, so any addition ends the tracking of
        // earlier removals.
        tempGroups.clear();
    }

    @EventListener
    public synchronized void onGroupMembershipDeletedEvent(GroupMembershipDeletedEvent groupMembershipDeletedEvent)
    {
        LOGGER.debug("Group Membership Deleted : "+groupMembershipDeletedEvent.getEntityName());
        String username = groupMembershipDeletedEvent.getEntityName();
        String groupName = groupMembershipDeletedEvent.getGroupName();
        List<String> enable2FAForGroupsList = settings.getEnable2FAForGroupsList();
        List<String> enable2FAUsersList = settings.getEnable2FAForUsersList();
        List<String> disable2FAUsersList = settings.getDisable2FAForUsersList();

        List<String> tempList = new ArrayList<>();

        // A removal for a different user than the last one forgets the previous user's left groups
        // first.
        if( !StringUtils.equals(tempUser,username))
        {
            tempGroups.clear();
            tempUser = username;
        }

//        If user is still part of other groups for which 2FA is enabled, removing him from one of them should not disable 2FA.

        if( enable2FAUsersList.contains(username) && enable2FAForGroupsList.contains(groupName) )
        {

//           Before disabling we need to check whether the user is part of another group for which 2FA is enabled.

            List<String> usersGroups = pluginConfiguration.getUsersGroup(username);

            // Keeps only remembered groups that getUsersGroup still returns for this user, without
            // duplicates; tempGroups [a, b, a] with user groups [a, c] gives [a].
            for( String tgroup: tempGroups)
            {
                if(usersGroups.contains(tgroup))
                {
                    if(!tempList.contains(tgroup)) {
                        tempList.add(tgroup);
                    }
                }
            }
            // tempList is a new ArrayList, so the add at the end of this block works on the
            // replacement.
            tempGroups =  tempList;

                Boolean shouldEnable = Boolean.FALSE;

                // 2FA stays on only if the user is in another enabled group that is not the one
                // being left and not one already recorded as left. The check against groupName
                // ignores case.
                for (String group : usersGroups) {
                    if (enable2FAForGroupsList.contains(group)) {
                        // This comparison ignores case, while the contains checks on the lists are
                        // case sensitive.
                        if (StringUtils.equalsIgnoreCase(groupName, group)) {
                            // Skip the group the user is being removed from
                        } else {
                            if (!tempGroups.contains(group)) {
                                shouldEnable = Boolean.TRUE;
                                break;
                            }
                        }
                    }
                }
                        // Example: a user in enabled groups A and B leaves A; B is neither the
                        // group left nor remembered, so 2FA stays on and A is recorded. When the
                        // user then leaves B, A is skipped as remembered or no longer returned,
                        // and B is the group left, so shouldEnable stays false and the user moves
                        // to the disabled list.
                        if (!BooleanUtils.toBoolean(shouldEnable)) {
//                            Remove User from enable2FA list and add in disable 2FA list.
                            LOGGER.debug("Removing user from Enabled list");
                            // Every copy of the name leaves the enabled list; the disabled list
                            // gets it appended without a presence check.
                            enable2FAUsersList.removeAll(Collections.singleton(username));
                            settings.setEnable2FAForUsersList(enable2FAUsersList);
                            disable2FAUsersList.add(username);
                            settings.setDisable2FAForUsersList(disable2FAUsersList);

                        } else {
//                            do nothing as it is part of group for which 2FA is enabled
                            LOGGER.debug("User is part of other group for which 2FA is enabled");
                        }

                // The group just left is remembered whether or not 2FA was turned off; this is
                // reached only when the user was enabled and the group is an enabled one.
                tempGroups.add(groupName);


        }
    }

    @EventListener
    public void onUserDelete(UserDeletedEvent userDeletedEvent)
    {
        LOGGER.debug("Deleted User : "+userDeletedEvent.getUsername());
        String username = userDeletedEvent.getUsername();
        // Clean-up for the deleted user is handed to the settings, keyed only by username.
        settings.deleteUserAction(username);
    }

    @EventListener
    public void onGroupDelete(GroupDeletedEvent groupDeletedEvent)
    {
        String groupName = groupDeletedEvent.getGroupName();
        LOGGER.debug("Deleting Group : "+groupName);
        settings.deleteGroupAction(groupName);
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    private static Log LOGGER = LogFactory.getLog(MoTwoFactorUserEvent.class);
}
