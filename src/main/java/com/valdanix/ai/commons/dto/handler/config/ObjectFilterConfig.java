/*
 * Configures an object filter node with a prediction filter and the number of consecutive
 * non-matches required before a result passes.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 目标过滤配置
 */
@Data
public class ObjectFilterConfig implements IHandlerConfig {

    @ApiModelProperty("预测结果的处理配置")
    private PredictFilterConfig processFilterConfig;

    @ApiModelProperty("连续不匹配次数达到后才放行")
    private Integer notMatchCnt;
}
