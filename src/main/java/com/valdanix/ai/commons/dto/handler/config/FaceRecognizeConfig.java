/*
 * Groups face-recognition settings: separate filters for processing and for publishing results,
 * plus the push target; @Data supplies accessors and value-based equality.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 人脸识别的参数
 */
@Data
public class FaceRecognizeConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("识别结果的处理配置")
    private RecognizeFilterConfig processFilterConfig;

    @ApiModelProperty("识别结果的推送配置")
    private RecognizeFilterConfig publishFilterConfig;

    @ApiModelProperty("推送地址")
    private PublishConfig publishConfig;

}
