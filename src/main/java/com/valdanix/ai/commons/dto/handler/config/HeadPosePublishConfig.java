/*
 * Lombok data holder extending PublishConfig with two counts, a window in seconds for not
 * repeating a push, and integer change thresholds for yaw, pitch and roll; equality includes
 * inherited fields.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class HeadPosePublishConfig extends PublishConfig {

    @ApiModelProperty(value = "统计次数")
    private Integer allCount;

    @ApiModelProperty(value = "发生次数")
    private Integer happenCount;

    @ApiModelProperty(value = "xx秒内不重复推送(针对所有推送类型)")
    private Integer notRepeatSecond;

    @ApiModelProperty(value = "摇头变化阈值")
    private Integer yawChangeThreshold;

    @ApiModelProperty(value = "点头变化阈值")
    private Integer pitchChangeThreshold;

    @ApiModelProperty(value = "歪头变化阈值")
    private Integer rollChangeThreshold;
}
