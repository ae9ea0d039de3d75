// Stand-in for atlassian-scheduler's JobRunnerResponse (Bamboo host API).
package com.atlassian.scheduler;

public class JobRunnerResponse {
    public static JobRunnerResponse success() {
        return new JobRunnerResponse();
    }

    public static JobRunnerResponse failed(Throwable cause) {
        return new JobRunnerResponse();
    }
}
