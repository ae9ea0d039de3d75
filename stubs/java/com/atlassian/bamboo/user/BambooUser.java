// Stand-in for Bamboo's BambooUser (Bamboo host API).
package com.atlassian.bamboo.user;

public interface BambooUser {
    String getEmail();

    boolean isEnabled();
}
