/*
 * Input for the paged alarm list; alarmType is matched against the record's label id
 * (resultSignId), and the two time bounds are inclusive on createTime.
 */
package com.valdanix.ai.alcs.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

/**
 * 报警查询条件; 为空的条件不参与过滤
 */
@Data
@ApiModel("报警查询条件")
public class AlarmQueryDto {
    @ApiModelProperty("租户id")
    private String tenantId;
    @ApiModelProperty("通道id")
    private String channelId;
    @ApiModelProperty("模型id")
    private String modelId;
    @ApiModelProperty("报警类型(标签id)")
    private String alarmType;
    /**
     * Asking for 0 also matches records whose status was never set.
     */
    @ApiModelProperty("报警状态 0-报警中 1-已结束")
    private Integer alarmStatus;
    @ApiModelProperty("核准状态 0-未核准 1-已核准")
    private Integer approvalStatus;
    @ApiModelProperty("开始时间戳(创建时间)")
    private Long startTime;
    @ApiModelProperty("结束时间戳(创建时间)")
    private Long endTime;
    @NotNull
    @Min(0)
    @ApiModelProperty(value = "页码，从0开始", required = true)
    private Integer pageIndex;
    /**
     * Validation caps a page at 1000 rows; pageIndex 2 with pageSize 50 reads rows 100 to 149 of
     * the newest-first list.
     */
    @NotNull
    @Min(1)
    @Max(1000)
    @ApiModelProperty(value = "每页记录数", required = true)
    private Integer pageSize;
}
