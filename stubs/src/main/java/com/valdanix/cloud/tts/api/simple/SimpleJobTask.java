package com.valdanix.cloud.tts.api.simple;

import com.valdanix.cloud.tts.dto.ReturnT;

import java.util.Date;

/**
 * Stand-in for the job-scheduling client's task (its library is not served): a bean the scheduler
 * runs by its bean name.
 */
public interface SimpleJobTask {

    ReturnT<String> execute(Date beginTime, String... params);
}
