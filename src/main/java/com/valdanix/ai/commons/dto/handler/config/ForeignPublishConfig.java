/*
 * Lombok data holder extending PublishConfig with two counts, a window in seconds for not
 * repeating a push, and an intersection-over-union value; equality also compares inherited fields.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ForeignPublishConfig extends PublishConfig {

    @ApiModelProperty(value = "统计次数")
    private Integer allCount;

    @ApiModelProperty(value = "发生次数")
    private Integer happenCount;

    @ApiModelProperty(value = "xx秒内不重复推送(针对所有推送类型)")
    private Integer notRepeatSecond;

    @ApiModelProperty(value = "交并比IOU")
    private Double intersectionOverUnion;
}
