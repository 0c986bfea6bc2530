/*
 * Bundles Hough line-detection parameters with a publish setting for a line-detection handler;
 * Lombok @Data generates the accessors, and nested values stay null until they are set.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class LinesDetectionConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("霍夫曼直线检测配置")
    private HoughLinesConfig houghLinesConfig;

    @ApiModelProperty("推送间隔和推送方式")
    private PublishConfig publishConfig;

    @Data
    public static class HoughLinesConfig {
        @ApiModelProperty("极坐标系中半径r的搜索步长（累加值），如果为1表示每次累计1个像素")
        private Double rho;

        /**
         * In radians, so π/180 (about 0.01745) steps the angle by one degree.
         */
        @ApiModelProperty("极坐标系中角度θ的搜索步长，通常设置为π/180，表示每次累加角度为π/180")
        private Double theta;

        @ApiModelProperty("累加器的阈值参数，只有满足阈值数量的点的直线才会被检测出来")
        private Integer threshold;

        @ApiModelProperty("能被检测出来最短长度")
        private Double minLineLength;

        @ApiModelProperty("线段跨越的最大空隙")
        private Double maxLineGap;
    }
}
