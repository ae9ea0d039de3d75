// Part of the stand-in Bamboo host (stubs/): the user directory, read from the users file
// (bamboo-users.txt on the classpath, or the file named by -Dbamboo.users). It answers for SAL's
// UserManager, Crowd's CrowdService and Bamboo's user and permission managers; the user of the
// current request is set by the host for each request.
package com.atlassian.bamboo.host;

import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.user.BambooGroup;
import com.atlassian.bamboo.user.BambooUser;
import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class HostDirectory implements UserManager, CrowdService, BambooUserManager, BambooPermissionManager {
    public static final String ADMIN_GROUP = "bamboo-admin";

    private static final HostDirectory INSTANCE = new HostDirectory();
    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

    private final Map<String, HostUser> users = new TreeMap<>();
    private final Set<String> groups = new TreeSet<>();

    private HostDirectory() {
        String file = System.getProperty("bamboo.users");
        try (InputStream in = file != null ? new FileInputStream(file) : HostDirectory.class.getResourceAsStream("/bamboo-users.txt")) {
            for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
                if (StringUtils.isBlank(line) || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                HostUser user = new HostUser(f[0], f[1], f[2], f[3], Boolean.parseBoolean(f[5]), f[6].trim());
                for (String group : StringUtils.split(f[4], ',')) {
                    user.groups.add(group.trim());
                    groups.add(group.trim());
                }
                users.put(user.name, user);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static HostDirectory get() {
        return INSTANCE;
    }

    public static void setCurrentUser(String username) {
        CURRENT_USER.set(username);
    }

    public synchronized HostUser findUser(String username) {
        return username == null ? null : users.get(username);
    }

    public synchronized HostUser authenticate(String username, String password) {
        HostUser user = findUser(username);
        return user != null && user.active && user.password.equals(password) ? user : null;
    }

    public synchronized List<HostUser> getUsers() {
        return new ArrayList<>(users.values());
    }

    public synchronized List<String> getGroups() {
        return new ArrayList<>(groups);
    }

    public synchronized void addUser(HostUser user) {
        users.put(user.name, user);
        groups.addAll(user.groups);
    }

    public synchronized void deleteUser(String username) {
        users.remove(username);
    }

    public synchronized void addMembership(String username, String group) {
        users.get(username).groups.add(group);
        groups.add(group);
    }

    public synchronized boolean removeMembership(String username, String group) {
        return users.get(username).groups.remove(group);
    }

    public synchronized void deleteGroup(String group) {
        groups.remove(group);
        users.values().forEach(user -> user.groups.remove(group));
    }

    // SAL UserManager

    @Override
    public UserProfile getRemoteUser() {
        return findUser(CURRENT_USER.get());
    }

    @Override
    public String getRemoteUsername() {
        HostUser user = findUser(CURRENT_USER.get());
        return user == null ? null : user.name;
    }

    @Override
    public UserProfile getUserProfile(String username) {
        return findUser(username);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        return userKey != null && isAdmin(userKey.getStringValue());
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        return isAdmin(userKey);
    }

    // Bamboo BambooPermissionManager

    @Override
    public synchronized Collection<String> getAdminUsers() {
        return users.values().stream().filter(u -> u.groups.contains(ADMIN_GROUP)).map(u -> u.name).collect(Collectors.toList());
    }

    @Override
    public boolean isSystemAdmin(String username) {
        return isAdmin(username);
    }

    @Override
    public synchronized boolean isAdmin(String username) {
        HostUser user = findUser(username);
        return user != null && user.groups.contains(ADMIN_GROUP);
    }

    // Bamboo BambooUserManager

    @Override
    public BambooUser getBambooUser(String username) {
        return findUser(username);
    }

    @Override
    public synchronized BambooGroup getGroup(String groupName) {
        return groups.contains(groupName) ? new HostGroup(groupName) : null;
    }

    @Override
    public synchronized List<String> getMemberNamesAsList(BambooGroup group) {
        return users.values().stream().filter(u -> u.groups.contains(group.getName())).map(u -> u.name).collect(Collectors.toList());
    }

    @Override
    public synchronized List<String> getGroupNamesAsList(BambooUser user) {
        return user == null ? new ArrayList<>() : new ArrayList<>(((HostUser) user).groups);
    }

    // Crowd CrowdService: the restriction is matched against each entity, then the window is cut.

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Iterable<T> search(EntityQuery<T> query) {
        List<Object> found = new ArrayList<>();
        if (query.getEntityDescriptor() == EntityDescriptor.group()) {
            for (String group : groups) {
                // Every property asked of a group, Crowd's active term included, resolves to the
                // group name in this stub, so a restriction on any group property is compared with
                // the name.
                if (query.getSearchRestriction() == null || query.getSearchRestriction().matches(p -> group)) {
                    found.add(new HostGroup(group));
                }
            }
        } else {
            for (HostUser user : users.values()) {
                // HostUser.property gives the username for any property other than firstName,
                // lastName, displayName and email, so a restriction on Crowd's active term is
                // compared with the username here, not with the user's active flag as in Crowd.
                if (query.getSearchRestriction() == null || query.getSearchRestriction().matches(user::property)) {
                    found.add(user);
                }
            }
        }
        int from = Math.min(Math.max(query.getStartIndex(), 0), found.size());
        int to = query.getMaxResults() < 0 ? found.size() : (int) Math.min((long) from + query.getMaxResults(), found.size());
        return (Iterable<T>) new ArrayList<>(found.subList(from, to));
    }

    public static class HostUser implements UserProfile, User, BambooUser {
        final String name;
        final String password;
        final String fullName;
        final String email;
        final boolean active;
        final String duoDevice;
        final Set<String> groups = new TreeSet<>();

        public HostUser(String name, String password, String fullName, String email, boolean active, String duoDevice) {
            this.name = name;
            this.password = password;
            this.fullName = fullName;
            this.email = email;
            this.active = active;
            this.duoDevice = duoDevice;
        }

        String property(String propertyName) {
            switch (propertyName) {
                case "firstName":
                    return StringUtils.substringBefore(fullName, " ");
                case "lastName":
                    return StringUtils.substringAfterLast(fullName, " ");
                case "displayName":
                    return fullName;
                case "email":
                    return email;
                default:
                    return name;
            }
        }

        public String getDuoDevice() {
            return duoDevice;
        }

        public Set<String> getGroups() {
            return groups;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public String getFullName() {
            return fullName;
        }

        @Override
        public String getEmail() {
            return email;
        }

        @Override
        public String getEmailAddress() {
            return email;
        }

        @Override
        public UserKey getUserKey() {
            return new UserKey(name);
        }

        @Override
        public boolean isActive() {
            return active;
        }

        @Override
        public boolean isEnabled() {
            return active;
        }
    }

    static class HostGroup implements Group, BambooGroup {
        private final String name;

        HostGroup(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
