// Part of the stand-in Bamboo host (stubs/): the scheduler, running each scheduled job's runner
// on its interval in a scheduled executor.
package com.atlassian.bamboo.host;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HostScheduler implements SchedulerService {
    private static final Logger LOGGER = Logger.getLogger(HostScheduler.class.getName());

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "bamboo-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException {
        JobRunner runner = runners.get(config.getJobRunnerKey());
        if (runner == null) {
            throw new SchedulerServiceException("No job runner registered for the job");
        }
        unscheduleJob(jobId);
        long delay = Math.max(0, config.getSchedule().getFirstRunTime().getTime() - System.currentTimeMillis());
        jobs.put(jobId, executor.scheduleAtFixedRate(() -> {
            try {
                // The runner gets an empty request and its response is dropped, unlike
                // atlassian-scheduler, whose JobRunnerRequest carries the job id, job config and
                // start time.
                runner.runJob(new JobRunnerRequest() { });
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Scheduled job failed", e);
            }
        }, delay, config.getSchedule().getIntervalInMillis(), TimeUnit.MILLISECONDS));
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        ScheduledFuture<?> job = jobs.remove(jobId);
        if (job != null) {
            job.cancel(false);
        }
    }
}
