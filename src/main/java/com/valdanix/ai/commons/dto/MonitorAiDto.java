/*
 * Holds video channel ids plus the monitoring on/off and auto/manual flags, with Lombok generating
 * the accessors.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class MonitorAiDto implements Serializable {
    @ApiModelProperty("视频通道列表")
    List<String> channelIdList;
    @ApiModelProperty("是否启用监控 true:启用 false:关闭")
    private Boolean monitorEnable;
    @ApiModelProperty("监控模式 true:自动 false:手动")
    private Boolean monitorModel;
}
