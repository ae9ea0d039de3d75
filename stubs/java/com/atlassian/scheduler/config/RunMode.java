// Stand-in for atlassian-scheduler's RunMode (Bamboo host API).
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_LOCALLY
}
