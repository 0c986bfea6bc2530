/*
 * Configuration value object for the belt return-side handler: a parameter block plus a publish
 * setting, typed as both IHandlerConfig and IPublish. BeltReturnConfigParam carries a
 * QuadrilateralDto region, a channel id, four Double ratio thresholds and an Integer frame
 * interval in milliseconds. The outer and nested classes each compare, hash and print field by
 * field, and the outer one defers to the nested class's methods for its param. All fields are
 * nullable references set through unchecked setters, so callers must handle unset values.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.QuadrilateralDto;

import io.swagger.annotations.ApiModelProperty;

/**
 * 皮带回程面相关
 */
public class BeltReturnConfig implements IHandlerConfig, IPublish {
    @ApiModelProperty(value = "参数")
    private BeltReturnConfigParam param;
    @ApiModelProperty(value = "推送间隔和推送方式")
    private PublishConfig publishConfig;


    public BeltReturnConfigParam getParam() {
        return param;
    }

    public PublishConfig getPublishConfig() {
        return publishConfig;
    }

    public void setParam(BeltReturnConfigParam param) {
        this.param = param;
    }

    public void setPublishConfig(PublishConfig publishConfig) {
        this.publishConfig = publishConfig;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BeltReturnConfig)) return false;
        final BeltReturnConfig other = (BeltReturnConfig) o;
        // The reverse canEqual call keeps equals symmetric when a subclass overrides canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$param = this.getParam();
        final Object other$param = other.getParam();
        if (this$param == null ? other$param != null : !this$param.equals(other$param)) return false;
        final Object this$publishConfig = this.getPublishConfig();
        final Object other$publishConfig = other.getPublishConfig();
        // Both fields must match; a null on one side and a value on the other makes the objects
        // unequal.
        if (this$publishConfig == null ? other$publishConfig != null : !this$publishConfig.equals(other$publishConfig))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BeltReturnConfig;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $param = this.getParam();
        result = result * PRIME + ($param == null ? 43 : $param.hashCode());
        final Object $publishConfig = this.getPublishConfig();
        // Fold order is param then publishConfig; both null gives (1 * 59 + 43) * 59 + 43 = 6061.
        result = result * PRIME + ($publishConfig == null ? 43 : $publishConfig.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Nests the param's toString, so the output lists all seven parameter fields.
        return "BeltReturnConfig(param=" + this.getParam() + ", publishConfig=" + this.getPublishConfig() + ")";
    }

    /**
     * Static nested class, instantiable without an enclosing BeltReturnConfig.
     */
    public static class BeltReturnConfigParam {
        @ApiModelProperty(value = "四边形")
        private QuadrilateralDto quadrilateral;
        /**
         * Has no ApiModelProperty, so Swagger shows no description for it; it still takes part in
         * equals, hashCode and toString.
         */
        private String channelId;
        @ApiModelProperty(value = "长度比阈值")
        private Double lengthRatioThreshold;
        @ApiModelProperty(value = "长宽比阈值")
        private Double lengthWidthRatioThreshold;
        @ApiModelProperty(value = "面积比阈值")
        private Double areaRatioThreshold;
        @ApiModelProperty(value = "异常区域在图片上的占比阈值")
        private Double abnormalAreaRatioThreshold;
        @ApiModelProperty(value = "接收两帧图片的最大间隔(毫秒)")
        private Integer timeDist;


        public QuadrilateralDto getQuadrilateral() {
            return this.quadrilateral;
        }

        public String getChannelId() {
            return this.channelId;
        }

        public Double getLengthRatioThreshold() {
            return this.lengthRatioThreshold;
        }

        public Double getLengthWidthRatioThreshold() {
            return this.lengthWidthRatioThreshold;
        }

        public Double getAreaRatioThreshold() {
            return this.areaRatioThreshold;
        }

        public Double getAbnormalAreaRatioThreshold() {
            return this.abnormalAreaRatioThreshold;
        }


        public Integer getTimeDist() {
            return this.timeDist;
        }

        public void setQuadrilateral(final QuadrilateralDto quadrilateral) {
            this.quadrilateral = quadrilateral;
        }

        public void setChannelId(final String channelId) {
            this.channelId = channelId;
        }

        public void setLengthRatioThreshold(final Double lengthRatioThreshold) {
            this.lengthRatioThreshold = lengthRatioThreshold;
        }

        public void setLengthWidthRatioThreshold(final Double lengthWidthRatioThreshold) {
            this.lengthWidthRatioThreshold = lengthWidthRatioThreshold;
        }

        public void setAreaRatioThreshold(final Double areaRatioThreshold) {
            this.areaRatioThreshold = areaRatioThreshold;
        }

        public void setAbnormalAreaRatioThreshold(final Double abnormalAreaRatioThreshold) {
            this.abnormalAreaRatioThreshold = abnormalAreaRatioThreshold;
        }

        public void setTimeDist(final Integer timeDist) {
            this.timeDist = timeDist;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof BeltReturnConfig.BeltReturnConfigParam)) return false;
            final BeltReturnConfig.BeltReturnConfigParam other = (BeltReturnConfig.BeltReturnConfigParam) o;
            // Symmetric check: the other object must also accept this class through its canEqual.
            if (!other.canEqual(this)) return false;
            final Object this$quadrilateral = this.getQuadrilateral();
            final Object other$quadrilateral = other.getQuadrilateral();
            if (this$quadrilateral == null ? other$quadrilateral != null : !this$quadrilateral.equals(other$quadrilateral))
                return false;
            final Object this$channelId = this.getChannelId();
            final Object other$channelId = other.getChannelId();
            // String.equals is case-sensitive, so channel ids differing only in letter case are
            // unequal.
            if (this$channelId == null ? other$channelId != null : !this$channelId.equals(other$channelId))
                return false;
            final Object this$lengthRatioThreshold = this.getLengthRatioThreshold();
            final Object other$lengthRatioThreshold = other.getLengthRatioThreshold();
            // Double.equals compares bit patterns: NaN equals NaN, yet 0.0 does not equal -0.0,
            // which also keeps hashCode consistent with this check.
            if (this$lengthRatioThreshold == null ? other$lengthRatioThreshold != null : !this$lengthRatioThreshold.equals(other$lengthRatioThreshold))
                return false;
            final Object this$lengthWidthRatioThreshold = this.getLengthWidthRatioThreshold();
            final Object other$lengthWidthRatioThreshold = other.getLengthWidthRatioThreshold();
            if (this$lengthWidthRatioThreshold == null ? other$lengthWidthRatioThreshold != null : !this$lengthWidthRatioThreshold.equals(other$lengthWidthRatioThreshold))
                return false;
            final Object this$areaRatioThreshold = this.getAreaRatioThreshold();
            final Object other$areaRatioThreshold = other.getAreaRatioThreshold();
            if (this$areaRatioThreshold == null ? other$areaRatioThreshold != null : !this$areaRatioThreshold.equals(other$areaRatioThreshold))
                return false;
            final Object this$abnormalAreaRatioThreshold = this.getAbnormalAreaRatioThreshold();
            final Object other$abnormalAreaRatioThreshold = other.getAbnormalAreaRatioThreshold();
            if (this$abnormalAreaRatioThreshold == null ? other$abnormalAreaRatioThreshold != null : !this$abnormalAreaRatioThreshold.equals(other$abnormalAreaRatioThreshold))
                return false;
            final Object this$timeDist = this.getTimeDist();
            final Object other$timeDist = other.getTimeDist();
            // Integer.equals compares values, so two separately boxed timeDist values of 500 are
            // equal even when they are different objects.
            if (this$timeDist == null ? other$timeDist != null : !this$timeDist.equals(other$timeDist))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof BeltReturnConfig.BeltReturnConfigParam;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            // Folds all seven fields in declaration order, each null adding 43, and int arithmetic
            // wraps on overflow.
            int result = 1;
            final Object $quadrilateral = this.getQuadrilateral();
            result = result * PRIME + ($quadrilateral == null ? 43 : $quadrilateral.hashCode());
            final Object $channelId = this.getChannelId();
            result = result * PRIME + ($channelId == null ? 43 : $channelId.hashCode());
            final Object $lengthRatioThreshold = this.getLengthRatioThreshold();
            result = result * PRIME + ($lengthRatioThreshold == null ? 43 : $lengthRatioThreshold.hashCode());
            final Object $lengthWidthRatioThreshold = this.getLengthWidthRatioThreshold();
            result = result * PRIME + ($lengthWidthRatioThreshold == null ? 43 : $lengthWidthRatioThreshold.hashCode());
            final Object $areaRatioThreshold = this.getAreaRatioThreshold();
            result = result * PRIME + ($areaRatioThreshold == null ? 43 : $areaRatioThreshold.hashCode());
            final Object $abnormalAreaRatioThreshold = this.getAbnormalAreaRatioThreshold();
            result = result * PRIME + ($abnormalAreaRatioThreshold == null ? 43 : $abnormalAreaRatioThreshold.hashCode());
            final Object $timeDist = this.getTimeDist();
            // With every field null the running value passes 102, 6061, 357642, 21100921 and
            // 1244954382, wraps at the sixth step to 437864549 and ends at 64204658.
            result = result * PRIME + ($timeDist == null ? 43 : $timeDist.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Prints all seven fields in declaration order, so a null field appears as the text
            // null.
            return "BeltReturnConfig.BeltReturnConfigParam(quadrilateral=" + this.getQuadrilateral() + ", channelId=" + this.getChannelId() + ", lengthRatioThreshold=" + this.getLengthRatioThreshold() + ", lengthWidthRatioThreshold=" + this.getLengthWidthRatioThreshold() + ", areaRatioThreshold=" + this.getAreaRatioThreshold() + ", abnormalAreaRatioThreshold=" + this.getAbnormalAreaRatioThreshold() + ", timeDist=" + this.getTimeDist() + ")";
        }
    }
}
