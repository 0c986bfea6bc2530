/*
 * Carries a handler's threshold and publish settings as a plain bean, with Lombok generating
 * accessors, equals, hashCode and toString.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class SameConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("指定阈值. 注意:参照帧不是上一相邻帧")
    private Integer threshold;

    private PublishConfig publishConfig;

}
