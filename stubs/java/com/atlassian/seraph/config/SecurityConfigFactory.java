// Stand-in for Seraph's SecurityConfigFactory (Bamboo host API): the host signs users in with its own
// authenticator, which is not crowd's.
package com.atlassian.seraph.config;

public class SecurityConfigFactory {
    private static final SecurityConfig INSTANCE = new SecurityConfig();

    public static SecurityConfig getInstance() {
        return INSTANCE;
    }
}
