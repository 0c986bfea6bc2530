/*
 * Alert record whose fields are all strings, with Lombok generating accessors, equals, hashCode
 * and toString.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

@Data
public class AlertDto {
    private String dataSource;
    private String eventid;
    private String subject;
    private String clock;
    private String message;
    private String p_eventid;
    private String alertLevel;
    private String hostType;
    private String monitorObjectCode;
}
