// Stand-in for Bamboo's BambooGroup (Bamboo host API).
package com.atlassian.bamboo.user;

public interface BambooGroup {
    String getName();
}
