// Stand-in for atlassian-scheduler's JobRunner (Bamboo host API).
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
