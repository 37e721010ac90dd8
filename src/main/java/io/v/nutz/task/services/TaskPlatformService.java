/*
 * Wraps QuartzManager. add copies the task fields into a QuartzJob and schedules it, and delete
 * removes a job by the key built from its name and group.
 */
package io.v.nutz.task.services;

import org.nutz.integration.quartz.QuartzJob;
import org.nutz.integration.quartz.QuartzManager;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.quartz.JobKey;

/**
 * 在 Quartz 调度器上增删定时任务
 */
@IocBean
public class TaskPlatformService {

    @Inject
    private QuartzManager quartzManager;

    /**
     * @param data JSON 对象, 作为任务的 JobDataMap
     */
    public void add(String jobName, String jobGroup, String className, String cron, String comment, String data) {
        QuartzJob job = new QuartzJob();
        job.setJobName(jobName);
        job.setJobGroup(jobGroup);
        job.setClassName(className);
        job.setCron(cron);
        job.setComment(comment);
        // QuestionRaffleJob reads questionId and winnerNum from this map, so raffle tasks need
        // both keys in the JSON.
        job.setDataMap(data);
        quartzManager.add(job);
    }

    public boolean delete(String jobName, String jobGroup) {
        // Returns the scheduler's result for that key; the platform tests look up raffle jobs
        // using the task id as both name and group.
        return quartzManager.delete(JobKey.jobKey(jobName, jobGroup));
    }
}
