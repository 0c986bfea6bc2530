/*
 * Configures a human pose handler node with a filter for processing predictions, a filter for
 * which predictions are published, and the publish destination.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 人体姿态配置
 */
@Data
public class HumanPoseConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("预测结果的处理配置")
    private PredictFilterConfig processFilterConfig;

    @ApiModelProperty("预测结果的推送配置")
    private PublishFilterConfig publishFilterConfig;

    @ApiModelProperty("推送地址")
    private PublishConfig publishConfig;
}
