/*
 * Holds the settings for a handler step that works on object-detection boxes: the one result class
 * to take, the size and height-to-width limits a box must meet, four edge values for resetting the
 * region, and nested filter and publish settings. Lombok @Data generates the accessors, equals,
 * hashCode and toString. No field has a default or a check, so any of them may be null.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.Getter;

@Data
public class ObjectLocationResetConfig implements IHandlerConfig
{

    /**
     * 仅仅处理上一步目标检测返回的某一类结果.
     */
    @Getter
    @ApiModelProperty("仅仅处理上一步目标检测返回的某一类结果")
    private String predictResultCode;

    /**
     * 区域box的限制
     */
    @Getter
    @ApiModelProperty("区域box的限制")
    private BoxRestrict boxRestrict;

    /**
     * 区域重置配置
     */
    @Getter
    @ApiModelProperty("区域重置配置")
    private ResizeConfig resizeConfig;

    @Getter
    private PredictFilterConfig publishFilterConfig;

    @Getter
    private PublishConfig publishConfig;

    /**
     * Comparison applied against HeightWidthRatio.threshold. Each constant carries a code equal to
     * its own name and a display text.
     */
    public enum ArithmeticOperatorEnum
    {
        GT("GT", "大于"), GTE("GTE", "大于等于"), LT("LT", "小于"), LTE("LTE", "小于等于"), EQ("EQ", "等于");

        private String code;
        private String text;

        ArithmeticOperatorEnum(String code, String text)
        {
            this.code = code;
            this.text = text;
        }

    }

    @Data
    public static class HeightWidthRatio
    {
        private ArithmeticOperatorEnum operator;

        private Double threshold;
    }

    @Data
    public static class Height
    {
        /**
         * Bounds are boxed Integers and may be null. Nothing here checks that lowValue is at most
         * highValue.
         */
        private Integer lowValue;

        private Integer highValue;
    }

    @Data
    public static class Width
    {
        private Integer lowValue;

        private Integer highValue;
    }

    @Data
    @ApiModel
    public static class BoxRestrict
    {
        @ApiModelProperty("高宽比率")
        private HeightWidthRatio ratio;

        @ApiModelProperty("高度配置")
        private Height height;

        @ApiModelProperty("宽度配置")
        private Width width;
    }

    @Data
    public static class ResizeConfig
    {
        private Double top;

        private Double bottom;

        private Double left;

        private Double right;
    }
}
