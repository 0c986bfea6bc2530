package com.valdanix.cloud.tts;

import com.valdanix.cloud.tts.api.simple.SimpleJobTask;
import com.valdanix.cloud.tts.dto.ReturnT;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the job-scheduling server (not to be had here): runs each {@link SimpleJobTask} bean
 * by its bean name on the cron set as tts.job.&lt;beanName&gt;.cron, and logs what it returns.
 */
@Component
public class SimpleJobTaskRunner {

    private static final Logger log = LoggerFactory.getLogger(SimpleJobTaskRunner.class);

    @Autowired(required = false)
    private Map<String, SimpleJobTask> tasks = Collections.emptyMap();

    @Autowired
    private TaskScheduler taskScheduler;

    @Autowired
    private Environment environment;

    @PostConstruct
    public void init() {
        tasks.forEach((name, task) -> {
            String cron = environment.getProperty("tts.job." + name + ".cron");
            if (cron == null) {
                log.warn("no cron set for job {}", name);
                return;
            }
            taskScheduler.schedule(() -> run(name), new CronTrigger(cron));
        });
    }

    public ReturnT<String> run(String name) {
        ReturnT<String> returnT = tasks.get(name).execute(new Date());
        log.info("job {} returned {}", name, returnT);
        return returnT;
    }
}
