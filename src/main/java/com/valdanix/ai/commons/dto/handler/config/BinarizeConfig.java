/*
 * Describes the settings for a binarization step: a threshold block, Gaussian blur parameters and
 * publish settings. These are held as three nested values, with no logic linking them. Two nested
 * enums name the threshold sources and threshold types. Each enum constant carries a Chinese
 * description, and each source also carries a flag marking it adaptive.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

@Data
public class BinarizeConfig implements IHandlerConfig, IPublish {

    /**
     * 二值化配置
     */
    @ApiModelProperty("二值化配置")
    private ThresholdConfig thresholdConfig;

    /**
     * The blur parameters sit apart from thresholdConfig. The needGaussianBlur flag inside
     * ThresholdConfig is described as deciding whether blurring happens first.
     */
    @ApiModelProperty("高斯模糊配置")
    private GaussianBlurConfig gaussianBlurConfig;

    /**
     * 推送配置
     */
    @ApiModelProperty("推送间隔和推送方式")
    private PublishConfig publishConfig;

    @Data
    public static class GaussianBlurConfig {
        /**
         * The annotation text requires width and height to be positive odd numbers, such as 3 or
         * 5. Nothing here enforces that, so validation falls to whoever reads the values.
         */
        @ApiModelProperty("高斯内核大小(宽)，必须是正奇数")
        private Integer kWidth;
        @ApiModelProperty("高斯内核大小(高)，必须是正奇数")
        private Integer kHeight;

        /**
         * Gaussian kernel standard deviation in X direction.
         */
        @ApiModelProperty("高斯内核在X方向的标准偏差")
        private Double sigmaX;
    }

    @Data
    public static class ThresholdConfig {

        /**
         * This is a boxed Boolean, so it can be null as well as true or false.
         */
        @ApiModelProperty("是否需要先高斯模糊")
        private Boolean needGaussianBlur;
        /**
         * 阈值来源
         */
        @ApiModelProperty("阈值来源")
        private ThresholdSourceEnum thresholdSource;

        /**
         * 阈值，和阈值来源THRESH_INPUT一起使用
         */
        @ApiModelProperty("阈值，和阈值来源THRESH_INPUT一起使用")
        private Double threshold;

        /**
         * 最大值，和阈值类型THRESH_BINARY、THRESH_BINARY_INV一起使用,不填默认为255
         */
        @ApiModelProperty("最大值，和阈值类型THRESH_BINARY、THRESH_BINARY_INV一起使用,不填默认为255")
        private Double maxVal;

        /**
         * 阈值类型
         */
        @ApiModelProperty("阈值类型")
        private ThresholdTypeEnum thresholdType;

        /**
         * 邻域大小(自适应阈值)
         */
        @ApiModelProperty("邻域大小(自适应阈值)")
        private Integer blockSize;

        /**
         * 偏移值(自适应阈值)
         */
        @ApiModelProperty("偏移值(自适应阈值)")
        private Double offset;

    }


    @AllArgsConstructor
    public enum ThresholdTypeEnum {

        /**
         * Binary
         */
        THRESH_BINARY("超过阈值的值为最大值，其他为0"),

        /**
         * Binary、Inverted
         */
        THRESH_BINARY_INV("超过阈值的值为最大值，其他为255"),

        /**
         * Truncate
         */
        THRESH_TRUNC("超过阈值的值等于阈值，其他值不变"),

        /**
         * To zero
         */
        THRESH_TOZERO("超过阈值的值不变，其他值为0"),

        /**
         * To zero、Inverted
         */
        THRESH_TOZERO_INV("超过阈值的值为0，其他值不变");

        /**
         * Lombok generates getVal(), which returns the Chinese description passed to the
         * constructor.
         */
        @Getter
        private String val;

    }

    @AllArgsConstructor
    public enum ThresholdSourceEnum {

        /**
         * 用户输入阈值
         */
        THRESH_INPUT("用户输入阈值", false),

        /**
         * 大津法计算阈值
         */
        THRESH_OTSU("大津法计算阈值", false),

        /**
         * 三角法计算阈值
         */
        THRESH_TRIANGLE("三角法计算阈值", false),

        /**
         * Mean
         */
        ADAPTIVE_THRESH_MEAN("自适应阈值(均值)", true),

        /**
         * Gaussian
         */
        ADAPTIVE_THRESH_GAUSSIAN("自适应阈值(高斯)", true);

        @Getter
        private String val;

        /**
         * This is true only for the two ADAPTIVE_ constants. Those are the sources for which
         * ThresholdConfig describes blockSize and offset.
         */
        private Boolean adaptive;

        public Boolean isAdaptive() {
            return adaptive;
        }

    }

}
