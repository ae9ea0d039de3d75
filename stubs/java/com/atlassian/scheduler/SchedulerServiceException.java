// Stand-in for atlassian-scheduler's SchedulerServiceException (Bamboo host API).
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {
    public SchedulerServiceException(String message) {
        super(message);
    }
}
