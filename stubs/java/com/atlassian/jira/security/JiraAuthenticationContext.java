// Stand-in for Jira's JiraAuthenticationContext: the plug-in's Jira branches never run on Bamboo.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    ApplicationUser getLoggedInUser();
}
