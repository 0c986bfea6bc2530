/*
 * Alarm detail as the record service builds it: every MonitorDto property copied from the stored
 * record, plus the record's pictures, oldest first, each carrying its tags.
 */
package com.valdanix.ai.alcs.dto;

import com.valdanix.ai.commons.dto.MonitorDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 报警详情(带图片)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("报警详情")
public class AlarmDetailDto extends MonitorDto {
    @ApiModelProperty("报警图片")
    private List<AlarmPicDto> pics;
}
