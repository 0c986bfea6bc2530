/*
 * Holds the alarm-related endpoint addresses, bound under url.ai.base.alarm through
 * Lombok-generated setters.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

@Data
public class AlarmProcessUrlConfig {

    /**
     * 保存图片
     */
    private String savePic;

    private String processLowConfidence;

    private String processAlarm;


}
