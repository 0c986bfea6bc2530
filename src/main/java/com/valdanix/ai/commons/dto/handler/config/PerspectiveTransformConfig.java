/*
 * Configures a perspective-transform handler with four source corners and an output size for
 * computing the transform matrix, plus a publish setting; Lombok @Data generates the accessors.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.PointDto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class PerspectiveTransformConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("计算透视变换矩阵配置")
    private CalculateConfig calculateConfig;

    @ApiModelProperty("推送间隔和推送方式")
    private PublishConfig publishConfig;


    @Data
    public static class CalculateConfig {

        /**
         * Four point correspondences are the minimum that fix a 3x3 perspective matrix, which has
         * eight unknowns once scaled.
         */
        @ApiModelProperty("需要透视变换到左上角点坐标")
        private PointDto topLeft;

        @ApiModelProperty("需要透视变换右上角点坐标")
        private PointDto topRight;

        @ApiModelProperty("需要透视变换左下角点坐标")
        private PointDto bottomLeft;

        @ApiModelProperty("需要透视变换右下角点坐标")
        private PointDto bottomRight;

        @ApiModelProperty("变换后宽度")
        private Integer width;

        @ApiModelProperty("变换后高度")
        private Integer height;

    }
}
