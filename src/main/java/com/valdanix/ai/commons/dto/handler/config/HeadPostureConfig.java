/*
 * Carries head-pose handler settings: model parameters, per-prediction publish rules and one
 * general publish rule, with Lombok @Data generating accessors, equals, hashCode and toString.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.QuadrilateralDto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

@Data
public class HeadPostureConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("AI模型参数设置")
    private HeadPostureConfigParam param;

    @ApiModelProperty("预测结果的推送配置")
    private List<HeadPosePredictConfig> predictPublishList;

    @ApiModelProperty("推送配置")
    private HeadPosePublishConfig publishConfig;


    @Data
    public static class HeadPostureConfigParam {

        @ApiModelProperty("四边形")
        private QuadrilateralDto quadrilateral;

        /**
         * Boxed Double, so an unset confidence stays null instead of 0.
         */
        @ApiModelProperty("人脸置信度")
        private Double faceConfidence;

    }
}
