// Stand-in for Jira's ComponentAccessor: the plug-in's Jira branches never run on Bamboo.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

public class ComponentAccessor {
    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        throw new UnsupportedOperationException("not Jira");
    }

    public static ApplicationProperties getApplicationProperties() {
        throw new UnsupportedOperationException("not Jira");
    }
}
