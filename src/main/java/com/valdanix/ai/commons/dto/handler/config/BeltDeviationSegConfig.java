/*
 * Carries a handler's belt-deviation segmentation settings as a Lombok data object: tuning
 * parameters in a nested class, the deviation or edge-tear settings, and push settings. Swagger
 * annotations label each field for the API docs. No field has a default, so any field may be null.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.QuadrilateralDto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @Classname BeltDeviationSegConfig
 */
@Data
public class BeltDeviationSegConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("参数配置")
    private BeltDeviationSegParamConfig param;

    /**
     * 跑偏配置 / 撕边配置
     */
    @ApiModelProperty("跑偏配置/撕边配置")
    private BeltDeviationConfig beltDeviationConfig;

    /**
     * 推送设置
     */
    @ApiModelProperty("推送设置")
    private PublishConfig publishConfig;

    /**
     * Lombok builds accessors from the field names as written, so the underscore fields get
     * getters such as getBelt_width.
     */
    @Data
    public static class BeltDeviationSegParamConfig {
        /**
         * Belt width is in centimetres, while the edge, height and tolerance values below are in
         * pixels, so the two sets of values cannot be compared directly.
         */
        @ApiModelProperty("四边形")
        private QuadrilateralDto quadrilateral;
        /**
         * 皮带宽度 cm
         */
        @ApiModelProperty("皮带宽度/cm")
        private Double belt_width;
        /**
         * 左边缘 px
         */
        @ApiModelProperty("左边缘/px")
        private Double left_edge;
        /**
         * 右边缘 px
         */
        @ApiModelProperty("右边缘/px")
        private Double right_edge;
        /**
         * 左边倾斜角 度
         */
        @ApiModelProperty("左边倾斜角/度")
        private Double slant_angel_l;
        /**
         * 右边倾斜角 度
         */
        @ApiModelProperty("右边倾斜角/度")
        private Double slant_angel_r;
        /**
         * 水平高度 px
         */
        @ApiModelProperty("水平高度/px")
        private Double horizontal_height;
        /**
         * 允许偏差 px 误差
         */
        @ApiModelProperty("允许偏差/px")
        private Double deviation_error;
        @ApiModelProperty("通道名称")
        private String channelId;
        @ApiModelProperty("处理树名称")
        private String handleName;

    }
}
