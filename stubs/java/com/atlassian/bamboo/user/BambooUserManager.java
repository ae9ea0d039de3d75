// Stand-in for Bamboo's BambooUserManager (Bamboo host API).
package com.atlassian.bamboo.user;

import java.util.List;

public interface BambooUserManager {
    BambooUser getBambooUser(String username);

    BambooGroup getGroup(String groupName);

    List<String> getMemberNamesAsList(BambooGroup group);

    List<String> getGroupNamesAsList(BambooUser user);
}
