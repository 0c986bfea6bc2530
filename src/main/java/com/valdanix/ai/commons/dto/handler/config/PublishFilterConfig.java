/*
 * Extends the prediction filter with a flag to publish even when nothing is found; it is a
 * Boolean, so it may be null.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 推送过滤配置
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PublishFilterConfig extends PredictFilterConfig {

    @ApiModelProperty("无结果时也推送")
    private Boolean publishNoResult;
}
