/*
 * One report row: alarmType is the group's label id, and alarmTypeName is the result text of the
 * first record the group stage meets.
 */
package com.valdanix.ai.alcs.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 一种报警类型的报警数
 */
@Data
@ApiModel("报警统计")
public class AlarmReportResultDto {
    @ApiModelProperty("报警类型(标签id)")
    private String alarmType;
    @ApiModelProperty("报警类型名称")
    private String alarmTypeName;
    @ApiModelProperty("报警数")
    private long count;
}
