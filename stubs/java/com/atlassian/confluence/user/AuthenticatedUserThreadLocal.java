// Stand-in for Confluence's AuthenticatedUserThreadLocal: the plug-in's Confluence branch never runs on Bamboo.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {
    public static ConfluenceUser get() {
        return null;
    }
}
