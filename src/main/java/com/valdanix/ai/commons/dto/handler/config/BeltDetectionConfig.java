/*
 * Holds belt-monitoring handler settings as a Lombok @Data bean, so getters, setters, equals,
 * hashCode and toString are generated from the fields. The settings split into detection
 * parameters, separate filter conditions for processing, publishing and manual diagnosis, and two
 * publish targets; the Swagger annotations only label fields for API documentation.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.QuadrilateralDto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * Description:
 * 皮带监测
 */
@Data
public class BeltDetectionConfig implements IHandlerConfig, IPublish{


    @ApiModelProperty("参数")
    private BeltDetectionConfigParam param;

    

    @ApiModelProperty("预测结果的处理配置")
    private PredictFilterConfig processFilterConfig;

    @ApiModelProperty("预测结果的推送配置")
    private PredictFilterConfig publishFilterConfig;

    /**
     * Typed as the belt-specific subclass, so its count and repeat settings travel with the
     * inherited publish fields; the manual-diagnosis target below uses the plain base type.
     */
    @ApiModelProperty("推送地址")
    private BeltDetectionPublishConfig publishConfig;



    @ApiModelProperty("人工诊断条件")
    private PredictFilterConfig artificialFilterConfig;
    @ApiModelProperty("人工诊断推送地址")
    private PublishConfig artificialPublishConfig;

    @Data
    public static class BeltDetectionConfigParam {
        @ApiModelProperty("四边形")
        private QuadrilateralDto quadrilateral;
        /**
         * All numeric settings are boxed, so an unset value stays null rather than zero.
         */
        @ApiModelProperty("长度占比阈值")
        private Double lengthRatioThreshold;
        @ApiModelProperty("长宽比阈值")
        private Double lengthWidthRatioThreshold;
        @ApiModelProperty("面积占比阈值")
        private Double areaRatioThreshold;
        @ApiModelProperty("异常区域占比阈值")
        private Double abnormalAreaRatioThreshold;
        @ApiModelProperty("检测最大时间间隔")
        private Integer timeDist;
        @ApiModelProperty("皮带长度 单位m")
        private Integer beltLength;
        @ApiModelProperty("通道名称")
        private String channelId;
        @ApiModelProperty("处理树名称")
        private String handleName;
    }
}
