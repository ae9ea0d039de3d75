// Stand-in for atlassian-scheduler's JobConfig (Bamboo host API): which runner, and when.
package com.atlassian.scheduler.config;

public class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private Schedule schedule;

    private JobConfig(JobRunnerKey jobRunnerKey) {
        this.jobRunnerKey = jobRunnerKey;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey key) {
        return new JobConfig(key);
    }

    /**
     * The run mode is dropped here, whereas atlassian-scheduler's JobConfig keeps it.
     */
    public JobConfig withRunMode(RunMode runMode) {
        return this;
    }

    public JobConfig withSchedule(Schedule schedule) {
        this.schedule = schedule;
        return this;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
