/*
 * Runs a daily, node-local job that trims audit logs, tied to the plugin lifecycle. onStart
 * registers an AuditLogTask runner bound to this object, then schedules the job if auto-deletion
 * is enabled and unschedules it otherwise; onStop unschedules and unregisters the runner. Each run
 * calls back into deleteAuditLogs, which prunes the audit log list kept in settings through the
 * plugin handler and then deletes from the audit service, both using the configured number of
 * days.
 */
package com.lanvirio.twofactor.bamboo.scheduler;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginConfiguration;
import com.lanvirio.twofactor.bamboo.MoTwoFactorPluginHandler;
import com.lanvirio.twofactor.common.MoAuditService;
import com.lanvirio.twofactor.common.MoTwoFactorCommonPluginSettings;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditLogScheduler implements LifecycleAware {

    private MoTwoFactorCommonPluginSettings settings;
    private MoTwoFactorPluginHandler pluginHandler;
    private MoTwoFactorPluginConfiguration pluginConfiguration;
    private SchedulerService schedulerService;
    private MoAuditService moAuditService;
    /**
     * Job id and runner key come from the same class name, so schedule, unschedule and onStart all
     * refer to one job and one runner.
     */
    private static final JobId JOB_ID = JobId.of(AuditLogTask.class.getName());
    private static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(AuditLogTask.class.getName());

    public AuditLogScheduler(MoTwoFactorCommonPluginSettings settings, MoTwoFactorPluginHandler pluginHandler, MoTwoFactorPluginConfiguration pluginConfiguration, SchedulerService schedulerService, MoAuditService moAuditService ) {
        this.settings = settings;
        this.pluginHandler = pluginHandler;
        this.pluginConfiguration = pluginConfiguration;
        this.schedulerService = schedulerService;
        this.moAuditService = moAuditService;
    }

    public void schedule(){
        LOGGER.debug("Scheduling job");
        // 86400000 ms is 24 × 60 × 60 × 1000, one day, with the first run due now; RUN_LOCALLY
        // keeps the job on this node rather than across a cluster.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(JOB_RUNNER_KEY)
                .withRunMode(RunMode.RUN_LOCALLY)
                .withSchedule(Schedule.forInterval(86400000L, Date.from(Instant.now())));
        try {
            // A scheduling failure is logged and not rethrown, so startup continues without the
            // job.
            schedulerService.scheduleJob(JOB_ID,jobConfig);
        } catch ( SchedulerServiceException e ) {
            LOGGER.error("An error occurred while scheduling task ",e);
            e.printStackTrace();
        }
    }

    public void unschedule()
    {
        LOGGER.debug("Un-scheduling job");
        schedulerService.unscheduleJob(JOB_ID);
    }

    @Override
    public void onStart() {
        LOGGER.debug("On start called");
        // The runner is registered even when auto-deletion is off, and must be registered for the
        // scheduled job to run.
        schedulerService.registerJobRunner(JOB_RUNNER_KEY,new AuditLogTask(this));

        // The setting is read once per start; when it is off, any schedule left from before is
        // removed.
        if(settings.getAutoDeleteAuditLogs())
        {
            schedule();
        }
        else
        {
            unschedule();
        }
    }

    @Override
    public void onStop() {

        LOGGER.debug("On stop called");

        unschedule();
        schedulerService.unregisterJobRunner(JOB_RUNNER_KEY);
    }
    private static Log LOGGER = LogFactory.getLog(AuditLogScheduler.class);

    /**
     * Returns true whenever it finishes; a ParseException or other exception propagates to
     * AuditLogTask, which reports the run as failed. The settings list is rewritten before the
     * audit service delete, so a failure there leaves the settings already pruned.
     */
    public Boolean deleteAuditLogs() throws ParseException {
        List<String> logsAfterDeletion = pluginHandler.autoDeleteAuditLogs(settings.getAuditLogs(),settings.getDaysForAutoDeleteLogs());
        settings.setAuditLogs(logsAfterDeletion);
        moAuditService.delete(settings.getDaysForAutoDeleteLogs());
        LOGGER.debug("Successfully deleted logs!");
        return true;
    }

    public MoTwoFactorCommonPluginSettings getSettings() {
        return settings;
    }

    public void setSettings(MoTwoFactorCommonPluginSettings settings) {
        this.settings = settings;
    }

    public MoTwoFactorPluginHandler getPluginHandler() {
        return pluginHandler;
    }

    public void setPluginHandler(MoTwoFactorPluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    public MoTwoFactorPluginConfiguration getPluginConfiguration() {
        return pluginConfiguration;
    }

    public void setPluginConfiguration(MoTwoFactorPluginConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

}
