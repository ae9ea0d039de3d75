// Stand-in for atlassian-scheduler's JobRunnerRequest (Bamboo host API).
package com.atlassian.scheduler;

public interface JobRunnerRequest {
}
