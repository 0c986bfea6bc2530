/*
 * Lombok data holder for classification-result push settings. It adds counting fields and a
 * repeat-suppression window to the inherited push settings, and its equals and hashCode also
 * compare the parent's fields.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 分类结果的推送设定
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ClassifyPublishConfig extends PublishConfig {
    @ApiModelProperty("统计次数")
    private Integer allCount;
    @ApiModelProperty("发生次数")
    private Integer happenCount;
    /**
     * As an Integer rather than an int, this stays null when it is never set instead of defaulting
     * to zero.
     */
    @ApiModelProperty("xx秒内不重复推送(针对所有推送类型)")
    private Integer notRepeatSecond;
}
