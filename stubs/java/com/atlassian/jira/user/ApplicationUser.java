// Stand-in for Jira's ApplicationUser: the plug-in's Jira branches never run on Bamboo.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getUsername();
}
