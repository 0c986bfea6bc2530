/*
 * Holds the settings for an edge-detection handler: a nested CannyConfig with two threshold values
 * and an aperture size, plus a PublishConfig for how results are pushed. Lombok's @Data on the
 * outer class generates accessors, equals, hashCode and toString over both fields. The outer
 * equals and hashCode depend on CannyConfig's own value-based equals and hashCode below.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * 边缘检测
 */
@Data
public class EdgeDetectionConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("边缘检测配置")
    private CannyConfig cannyConfig;

    @ApiModelProperty("推送间隔和推送方式")
    private PublishConfig publishConfig;

    /**
     * A static nested class, so it can be created without an outer instance. All three fields are
     * boxed types, so each may be null when a value is not supplied.
     */
    public static class CannyConfig {
        @ApiModelProperty("第一个滞后性阈值")
        @Getter
        @Setter
        private Double threshold1;
        @ApiModelProperty("第二个滞后性阈值")
        @Getter
        @Setter
        private Double threshold2;
        @ApiModelProperty("Sobel算子的孔径大小，不填默认为3")
        @Getter
        @Setter
        private Integer apertureSize;

        @Override
        public String toString() {
            return "EdgeDetectionConfig.CannyConfig(threshold1=" + this.getThreshold1() + ", threshold2=" + this.getThreshold2() + ", apertureSize=" + this.getApertureSize() + ")";
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof CannyConfig)) return false;
            final CannyConfig other = (CannyConfig) o;
            // Asks the other object too, so a subclass that overrides canEqual can refuse equality
            // and keep equals symmetric.
            if (!other.canEqual(this)) return false;
            final Object this$threshold1 = this.getThreshold1();
            final Object other$threshold1 = other.getThreshold1();
            // Null-safe field check: two nulls match and a single null fails. Double.equals
            // compares bit patterns, so 0.0 and -0.0 differ while NaN equals NaN.
            if (this$threshold1 == null ? other$threshold1 != null : !this$threshold1.equals(other$threshold1))
                return false;
            final Object this$threshold2 = this.getThreshold2();
            final Object other$threshold2 = other.getThreshold2();
            if (this$threshold2 == null ? other$threshold2 != null : !this$threshold2.equals(other$threshold2))
                return false;
            final Object this$apertureSize = this.getApertureSize();
            final Object other$apertureSize = other.getApertureSize();
            if (this$apertureSize == null ? other$apertureSize != null : !this$apertureSize.equals(other$apertureSize))
                return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof CannyConfig;
        }

        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $threshold1 = this.getThreshold1();
            // Each null field adds 43. With all three fields null the result is 1*59+43=102, then
            // 102*59+43=6061, then 6061*59+43=357642.
            result = result * PRIME + ($threshold1 == null ? 43 : $threshold1.hashCode());
            final Object $threshold2 = this.getThreshold2();
            result = result * PRIME + ($threshold2 == null ? 43 : $threshold2.hashCode());
            final Object $apertureSize = this.getApertureSize();
            result = result * PRIME + ($apertureSize == null ? 43 : $apertureSize.hashCode());
            return result;
        }
    }

}
