/*
 * Extends the base publish settings with counts, a repeat-suppression window and an IOU value;
 * callSuper = true makes equals and hashCode include inherited fields alongside these four.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BeltDetectionPublishConfig extends PublishConfig {

    @ApiModelProperty("统计次数")
    private Integer allCount;

    @ApiModelProperty("发生次数")
    private Integer happenCount;

    @ApiModelProperty("xx秒内不重复推送(针对所有推送类型)")
    private Integer notRepeatSecond;

    @ApiModelProperty("交并比IOU")
    private Double intersectionOverUnion;

}
