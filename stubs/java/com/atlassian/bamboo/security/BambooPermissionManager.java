// Stand-in for Bamboo's BambooPermissionManager (Bamboo host API).
package com.atlassian.bamboo.security;

import java.util.Collection;

public interface BambooPermissionManager {
    Collection<String> getAdminUsers();

    boolean isSystemAdmin(String username);

    boolean isAdmin(String username);
}
