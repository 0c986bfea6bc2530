/*
 * Configuration value object for the belt handler that groups a parameter block and a publish
 * setting, reporting it as IHandlerConfig and IPublish. BeltLBSConfigParam holds the detection
 * inputs, a QuadrilateralDto region plus an area-ratio threshold. Both levels compare, hash and
 * print field by field, and the outer object delegates to the nested object's own equals, hashCode
 * and toString. Every field is a nullable reference set through plain setters, with no validation
 * or defaults.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.QuadrilateralDto;

import io.swagger.annotations.ApiModelProperty;

/**
 * Mutable holder: changing a field after the object is used as a map key or set element changes
 * its hash and strands the entry.
 */
public class BeltLBSConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty(value = "参数")
    private BeltLBSConfig.BeltLBSConfigParam param;
    @ApiModelProperty(value = "推送间隔和推送方式")
    private PublishConfig publishConfig;

    public BeltLBSConfig.BeltLBSConfigParam getParam() {
        return param;
    }

    public PublishConfig getPublishConfig() {
        return publishConfig;
    }

    public void setParam(BeltLBSConfig.BeltLBSConfigParam param) {
        this.param = param;
    }

    public void setPublishConfig(PublishConfig publishConfig) {
        this.publishConfig = publishConfig;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BeltLBSConfig)) return false;
        final BeltLBSConfig other = (BeltLBSConfig) o;
        // Asking the other object's canEqual keeps equality symmetric when subclasses override
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$param = this.getParam();
        final Object other$param = other.getParam();
        // Each field is compared with its own equals, so param equality depends on
        // BeltLBSConfigParam.equals below.
        if (this$param == null ? other$param != null : !this$param.equals(other$param)) return false;
        final Object this$publishConfig = this.getPublishConfig();
        final Object other$publishConfig = other.getPublishConfig();
        if (this$publishConfig == null ? other$publishConfig != null : !this$publishConfig.equals(other$publishConfig))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BeltLBSConfig;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $param = this.getParam();
        result = result * PRIME + ($param == null ? 43 : $param.hashCode());
        final Object $publishConfig = this.getPublishConfig();
        // Fields are folded in declaration order; with both null the hash is (1 * 59 + 43) * 59 +
        // 43 = 6061.
        result = result * PRIME + ($publishConfig == null ? 43 : $publishConfig.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The output nests param's toString, which in turn includes the quadrilateral's own string
        // form.
        return "BeltLBSConfig(param=" + this.getParam() + ", publishConfig=" + this.getPublishConfig() + ")";
    }

    /**
     * Static nested class, so it can be created without an outer BeltLBSConfig instance.
     */
    public static class BeltLBSConfigParam {
        @ApiModelProperty(value = "四边形")
        private QuadrilateralDto quadrilateral;
        @ApiModelProperty(value = "异物面积比阈值")
        private Double areaRatioThreshold;

        public QuadrilateralDto getQuadrilateral() {
            return this.quadrilateral;
        }

        public Double getAreaRatioThreshold() {
            return this.areaRatioThreshold;
        }

        public void setQuadrilateral(final QuadrilateralDto quadrilateral) {
            this.quadrilateral = quadrilateral;
        }

        public void setAreaRatioThreshold(final Double areaRatioThreshold) {
            this.areaRatioThreshold = areaRatioThreshold;
        }

        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof BeltLBSConfig.BeltLBSConfigParam)) return false;
            final BeltLBSConfig.BeltLBSConfigParam other = (BeltLBSConfig.BeltLBSConfigParam) o;
            if (!other.canEqual(this)) return false;
            final Object this$quadrilateral = this.getQuadrilateral();
            final Object other$quadrilateral = other.getQuadrilateral();
            if (this$quadrilateral == null ? other$quadrilateral != null : !this$quadrilateral.equals(other$quadrilateral))
                return false;
            final Object this$areaRatioThreshold = this.getAreaRatioThreshold();
            final Object other$areaRatioThreshold = other.getAreaRatioThreshold();
            // Double.equals compares bit patterns, so two NaN thresholds are equal while 0.0 and
            // -0.0 are not.
            if (this$areaRatioThreshold == null ? other$areaRatioThreshold != null : !this$areaRatioThreshold.equals(other$areaRatioThreshold))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof BeltLBSConfig.BeltLBSConfigParam;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $quadrilateral = this.getQuadrilateral();
            result = result * PRIME + ($quadrilateral == null ? 43 : $quadrilateral.hashCode());
            final Object $areaRatioThreshold = this.getAreaRatioThreshold();
            // Two null fields give 6061, the same value as the outer class with null param and
            // publishConfig.
            result = result * PRIME + ($areaRatioThreshold == null ? 43 : $areaRatioThreshold.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Embeds the quadrilateral's toString, so the output depends on how QuadrilateralDto
            // prints itself.
            return "BeltLBSConfig.BeltLBSConfigParam(quadrilateral=" + this.getQuadrilateral() + ", areaRatioThreshold=" + this.getAreaRatioThreshold() + ")";
        }
    }


}
