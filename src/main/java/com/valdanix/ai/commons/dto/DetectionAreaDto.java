/*
 * Ties a relative area to a channel and to one violation event, carrying that event's id, code,
 * name and mask colour; equals and hashCode include the inherited area fields.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class DetectionAreaDto extends RelativeAreaDto {
    @ApiModelProperty("区域名称")
    private String areaName;
    @ApiModelProperty("通道id")
    private String channelId;
    @ApiModelProperty("违规事件id")
    private String violationId;
    @ApiModelProperty("违规事件编码")
    private String violationCode;
    @ApiModelProperty("违规事件名称")
    private String violationName;
    @ApiModelProperty("违规事件蒙板颜色")
    private String violationColor;
}
