/*
 * Supplies the alarm endpoint address and the monitor code, read from the oms keys and exposed
 * read-only to other beans.
 */
package com.valdanix.ai.mts.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OmsConfig {

    @Value("${oms.alarmUrl}")
    private String alarmUrl;

    @Value("${oms.monitorCode}")
    private String monitorCode;

    public String getAlarmUrl() {
        return alarmUrl;
    }

    public String getMonitorCode() {
        return monitorCode;
    }
}
