// Stand-in for Jira's ApplicationProperties: the plug-in's Jira branches never run on Bamboo.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {
    String getString(String key);
}
