/*
 * Holds a classification task's settings as Lombok-generated bean properties: filters applied to
 * predictions, filters deciding what gets pushed, the push destination, and a separate condition
 * and destination for routing results to manual diagnosis.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 分类任务配置
 */

@Data
public class ClassifyConfig implements IHandlerConfig{
    @ApiModelProperty("预测结果的处理配置")
    private PredictFilterConfig processFilterConfig;

    @ApiModelProperty("预测结果的推送配置")
    private PublishFilterConfig publishFilterConfig;

    @ApiModelProperty("推送地址")
    private PublishConfig publishConfig;

    @ApiModelProperty("人工诊断条件")
    private PredictFilterConfig artificialFilterConfig;

    @ApiModelProperty("人工诊断推送地址")
    private PublishConfig artificialPublishConfig;
}
