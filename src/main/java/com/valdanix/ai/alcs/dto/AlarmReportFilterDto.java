/*
 * Input to the per-type alarm report, which checks all three fields before querying.
 */
package com.valdanix.ai.alcs.dto;

import lombok.Data;

/**
 * 报警统计条件, 时间为毫秒时间戳
 */
@Data
public class AlarmReportFilterDto {
    private String tenantId;
    private Long startTime;
    private Long endTime;
}
