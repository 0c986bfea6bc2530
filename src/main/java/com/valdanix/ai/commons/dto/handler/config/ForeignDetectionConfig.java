/*
 * Holds the settings for a foreign-object detection handler. A nested parameter object carries a
 * quadrilateral region, ratio and length thresholds, and channel and handle identifiers. Three
 * PredictFilterConfig filters cover processing, publishing and manual diagnosis. Two publish
 * targets follow: regular results use a ForeignPublishConfig and manual diagnosis has its own
 * PublishConfig, so the two can point to different places. @Data generates accessors and equality
 * for the outer class, and that equality relies on the nested param's hand-written equals and
 * hashCode below.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.QuadrilateralDto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * 异物检测
 */
@Data
public class ForeignDetectionConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("参数")
    private ForeignDetectionConfigParam param;

    @ApiModelProperty("预测结果的处理配置")
    private PredictFilterConfig processFilterConfig;

    @ApiModelProperty("预测结果的推送配置")
    private PredictFilterConfig publishFilterConfig;

    /**
     * Typed as ForeignPublishConfig, unlike artificialPublishConfig, which uses the plain
     * PublishConfig.
     */
    @ApiModelProperty("推送地址")
    private ForeignPublishConfig publishConfig;

    /**
     * Same type as the processing and publishing filters, so all three are set up with one shape
     * of rule.
     */
    @ApiModelProperty("人工诊断条件")
    private PredictFilterConfig artificialFilterConfig;

    @ApiModelProperty("人工诊断推送地址")
    private PublishConfig artificialPublishConfig;

    /**
     * A static nested holder of the detection parameters. Every field is a boxed type or a
     * reference, so any field can be null, and equals and hashCode treat null as a value of its
     * own.
     */
    public static class ForeignDetectionConfigParam {

        /**
         * equals compares this field through QuadrilateralDto's own equals, so whether two params
         * are equal depends on how that class defines equality.
         */
        @ApiModelProperty("四边形")
        @Setter
        @Getter
        private QuadrilateralDto quadrilateral;

        @ApiModelProperty("异物面积占比阈值")
        @Setter
        @Getter
        private Double areaRatioThreshold;

        @ApiModelProperty("异物所在小图上的矿像素面积和皮带像素的面积之比")
        @Setter
        @Getter
        private Double oreBeltRatioThreshold;

        @ApiModelProperty("异物最小长度")
        @Setter
        @Getter
        private Double foreignMinlength;

        @ApiModelProperty("异物到边缘最小长度")
        @Setter
        @Getter
        private Double foreignToEdgeMinlength;

        @ApiModelProperty("通道名称")
        @Setter
        @Getter
        private String channelId;

        @ApiModelProperty("处理树名称")
        @Setter
        @Getter
        private String handleName;

        @Override
        public String toString() {
            return "ForeignDetectionConfig.ForeignDetectionConfigParam(quadrilateral=" + this.getQuadrilateral() + ", areaRatioThreshold=" + this.getAreaRatioThreshold() + ", oreBeltRatioThreshold=" + this.getOreBeltRatioThreshold() + ", foreignMinlength=" + this.getForeignMinlength() + ", foreignToEdgeMinlength=" + this.getForeignToEdgeMinlength() + ", channelId=" + this.getChannelId() + ", handleName=" + this.getHandleName() + ")";
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof ForeignDetectionConfigParam)) return false;
            final ForeignDetectionConfigParam other = (ForeignDetectionConfigParam) o;
            // Symmetric check: the other object must also accept this one, so a subclass that
            // overrides canEqual cannot equal a base instance in one direction only.
            if (!other.canEqual(this)) return false;
            // Fields are compared in this order: the four Doubles, then quadrilateral, then the
            // two strings, which is not declaration order. The outcome is the same; only which
            // mismatch returns first changes.
            final Object this$areaRatioThreshold = this.getAreaRatioThreshold();
            final Object other$areaRatioThreshold = other.getAreaRatioThreshold();
            // Double.equals compares bit patterns, so a threshold of 0.0 does not equal -0.0, and
            // NaN equals NaN.
            if (this$areaRatioThreshold == null ? other$areaRatioThreshold != null : !this$areaRatioThreshold.equals(other$areaRatioThreshold))
                return false;
            final Object this$oreBeltRatioThreshold = this.getOreBeltRatioThreshold();
            final Object other$oreBeltRatioThreshold = other.getOreBeltRatioThreshold();
            if (this$oreBeltRatioThreshold == null ? other$oreBeltRatioThreshold != null : !this$oreBeltRatioThreshold.equals(other$oreBeltRatioThreshold))
                return false;
            final Object this$foreignMinlength = this.getForeignMinlength();
            final Object other$foreignMinlength = other.getForeignMinlength();
            if (this$foreignMinlength == null ? other$foreignMinlength != null : !this$foreignMinlength.equals(other$foreignMinlength))
                return false;
            final Object this$foreignToEdgeMinlength = this.getForeignToEdgeMinlength();
            final Object other$foreignToEdgeMinlength = other.getForeignToEdgeMinlength();
            if (this$foreignToEdgeMinlength == null ? other$foreignToEdgeMinlength != null : !this$foreignToEdgeMinlength.equals(other$foreignToEdgeMinlength))
                return false;
            final Object this$quadrilateral = this.getQuadrilateral();
            final Object other$quadrilateral = other.getQuadrilateral();
            if (this$quadrilateral == null ? other$quadrilateral != null : !this$quadrilateral.equals(other$quadrilateral))
                return false;
            final Object this$channelId = this.getChannelId();
            final Object other$channelId = other.getChannelId();
            // Strings compare by exact content and case, so channel ids "a" and "A" are not equal.
            if (this$channelId == null ? other$channelId != null : !this$channelId.equals(other$channelId))
                return false;
            final Object this$handleName = this.getHandleName();
            final Object other$handleName = other.getHandleName();
            if (this$handleName == null ? other$handleName != null : !this$handleName.equals(other$handleName))
                return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof ForeignDetectionConfigParam;
        }

        /**
         * Must stay in step with equals: a field added to one has to be added to the other, or
         * equal params could hash differently.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $areaRatioThreshold = this.getAreaRatioThreshold();
            // Uses the same multiply-by-59 scheme over seven fields, and a null contributes 43.
            // With every field null the result runs 1*59+43=102, then 102*59+43=6061, and so on
            // through all seven fields, wrapping silently once it passes the int range.
            result = result * PRIME + ($areaRatioThreshold == null ? 43 : $areaRatioThreshold.hashCode());
            final Object $oreBeltRatioThreshold = this.getOreBeltRatioThreshold();
            result = result * PRIME + ($oreBeltRatioThreshold == null ? 43 : $oreBeltRatioThreshold.hashCode());
            final Object $foreignMinlength = this.getForeignMinlength();
            result = result * PRIME + ($foreignMinlength == null ? 43 : $foreignMinlength.hashCode());
            final Object $foreignToEdgeMinlength = this.getForeignToEdgeMinlength();
            result = result * PRIME + ($foreignToEdgeMinlength == null ? 43 : $foreignToEdgeMinlength.hashCode());
            final Object $quadrilateral = this.getQuadrilateral();
            result = result * PRIME + ($quadrilateral == null ? 43 : $quadrilateral.hashCode());
            final Object $channelId = this.getChannelId();
            result = result * PRIME + ($channelId == null ? 43 : $channelId.hashCode());
            final Object $handleName = this.getHandleName();
            result = result * PRIME + ($handleName == null ? 43 : $handleName.hashCode());
            return result;
        }
    }

}
