package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Map;

@Data
public class ImageDivisionConfig implements IHandlerConfig, IPublish{

    /**
     * Each key names one drawn region; its value uses the same point format as the grid area.
     */
    @ApiModelProperty("画的多个区域. 多边形区域表示为: x1,y1;x2,y2;x3,y3")
    private Map<String, String> areaMap;

    @ApiModelProperty("推送间隔和推送方式")
    private PublishConfig publishConfig;
}
