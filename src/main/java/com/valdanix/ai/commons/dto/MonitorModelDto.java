/*
 * Holds only the monitoring on/off and auto/manual flags; as Boolean wrappers, either may also be
 * null.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
public class MonitorModelDto implements Serializable {
    @ApiModelProperty("是否启用监控 true:启用 false:关闭")
    private Boolean monitorEnable;
    @ApiModelProperty("监控模式 true:自动 false:手动")
    private Boolean monitorModel;
}
