// Stand-in for Confluence's ConfluenceUser: the plug-in's Confluence branch never runs on Bamboo.
package com.atlassian.confluence.user;

public interface ConfluenceUser {
    String getName();
}
