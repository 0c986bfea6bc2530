/*
 * Spring calls doJob at second zero of every fifth minute, triggering the alarm sign service's
 * tenant sign sync with no input and no result.
 */
package com.valdanix.ai.alcs.job;

import com.valdanix.ai.alcs.service.IAlarmSignService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class SyncTenantSignSetTask {

    @Autowired
    private IAlarmSignService alarmSignService;

    @Scheduled(cron = "0 0/5 * * * ?")
    public void doJob(){
        alarmSignService.syncTenantSign();
    }
    
}
