/*
 * Job task registered under the bean name endAlarmJob; when the scheduler runs it, it asks the
 * alarm record service to end alarms and reports success.
 */
package com.valdanix.ai.alcs.job;

import com.valdanix.ai.alcs.service.IAlarmRecordService;
import com.valdanix.cloud.tts.api.simple.SimpleJobTask;
import com.valdanix.cloud.tts.dto.ReturnT;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 结束报警
 */
@Component("endAlarmJob")
public class EndAlarmTask implements SimpleJobTask {

    private static final Logger log
            = LoggerFactory.getLogger(EndAlarmTask.class);

    @Autowired
    private IAlarmRecordService alarmRecordService;

    @Override
    public ReturnT<String> execute(Date beginTime, String... params) {
        log.info("endAlarm task start");
        alarmRecordService.endAlarm();
        // Elapsed milliseconds are measured from the scheduler-supplied beginTime, and params are
        // ignored; if endAlarm throws, this return is never reached.
        return ReturnT.handleSuccessWithResultMsg(
                System.currentTimeMillis() - beginTime.getTime(), "success");
    }
}
