/*
 * Serializable data-recognition settings holding a k and b pair, maximum and minimum values, and a
 * list of per-area entries, with Lombok generating accessors.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class DataRecognizeConfigParam implements Serializable {
    @ApiModelProperty("参数k")
    private Double paramK;

    @ApiModelProperty("参数b")
    private Double paramB;

    @ApiModelProperty("最大值")
    private Double maxVal;

    @ApiModelProperty("最小值")
    private Double minVal;

    @ApiModelProperty("区域配置列表")
    private List<DataRecognizeConfigParamArea> areaList;
}
