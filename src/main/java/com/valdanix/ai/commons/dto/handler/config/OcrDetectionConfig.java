/*
 * Configures a licence plate OCR node with only a publish destination.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * OCR（车牌）检测配置
 */
@Data
public class OcrDetectionConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("推送地址")
    private PublishConfig publishConfig;
}
