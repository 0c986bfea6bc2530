/*
 * One area entry with the corner points outlining a region plus its own k and b values.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.PointDto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class DataRecognizeConfigParamArea implements Serializable {
    @ApiModelProperty("区域每个角的坐标列表")
    private List<PointDto> pointList;

    @ApiModelProperty("参数k")
    private Double paramK;

    @ApiModelProperty("参数b")
    private Double paramB;
}
