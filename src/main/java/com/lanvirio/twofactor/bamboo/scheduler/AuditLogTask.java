/*
 * Adapts the scheduler's job interface to AuditLogScheduler: each run delegates to deleteAuditLogs
 * and turns the outcome into a success or failure response.
 */
package com.lanvirio.twofactor.bamboo.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditLogTask implements JobRunner {

    /**
     * Back-reference supplied when AuditLogScheduler.onStart registers this runner.
     */
    private AuditLogScheduler auditLogScheduler;
    public AuditLogTask(AuditLogScheduler auditLogScheduler) {
        this.auditLogScheduler = auditLogScheduler;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {

        // Any exception is caught and logged, and the run reports the failure. The next attempt
        // comes with the next scheduled interval.
        try {
            LOGGER.debug("Inside AuditLogTask runJob");
            // The returned flag is only logged; whether the run counts as successful depends
            // solely on whether an exception is thrown.
            Boolean scheduler_status = auditLogScheduler.deleteAuditLogs();
            LOGGER.debug("Completed the Scheduler :" + scheduler_status);
        } catch ( Exception e ) {

            LOGGER.error("Error while running the task", e);
            return JobRunnerResponse.failed(e);
        }
        return JobRunnerResponse.success();
    }

    private static Log LOGGER = LogFactory.getLog(AuditLogTask.class);
}
