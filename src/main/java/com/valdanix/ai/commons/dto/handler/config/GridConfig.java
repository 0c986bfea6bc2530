/*
 * Grid detection task configuration: grid rows and columns, a polygon area string, prediction
 * processing and push filters, a push destination, and a manual-diagnosis condition with its own
 * destination.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 网格检测任务配置
 */
@Data
public class GridConfig implements IHandlerConfig{


    @ApiModelProperty("配置网格几行几列")
    private GridCount gridCount;
    /**
     * Semicolon-separated x,y points, e.g. 0,0;100,0;100,50;0,50 describes a four-point rectangle.
     */
    @ApiModelProperty("多边形区域. 格式: x1,y1;x2,y2;x3,y3;x4,y4;x5,y5")
    private String area;

    @ApiModelProperty("预测结果的处理配置")
    private PredictFilterConfig processFilterConfig;

    @ApiModelProperty("预测结果的推送配置")
    private PredictFilterConfig publishFilterConfig;

    @ApiModelProperty("推送地址")
    private PublishConfig publishConfig;

    @ApiModelProperty("人工诊断条件")
    private PredictFilterConfig artificialFilterConfig;

    @ApiModelProperty("人工诊断推送地址")
    private PublishConfig artificialPublishConfig;
}
