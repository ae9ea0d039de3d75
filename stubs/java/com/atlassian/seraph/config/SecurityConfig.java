// Stand-in for Seraph's SecurityConfig (Bamboo host API).
package com.atlassian.seraph.config;

public class SecurityConfig {
    public Object getAuthenticator() {
        return "BambooAuthenticator";
    }
}
