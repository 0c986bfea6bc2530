/*
 * Serializable bean for data-recognition parameters: k and b, a maximum and minimum value, and a
 * list of area settings, with accessors, equals, hashCode and toString generated by Lombok.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class DataRecognizeParamConfig implements Serializable {

    @ApiModelProperty("参数k")
    private Double paramK;

    @ApiModelProperty("参数b")
    private Double paramB;

    @ApiModelProperty("最大值")
    private Double maxVal;

    @ApiModelProperty("最小值")
    private Double minVal;

    @ApiModelProperty("区域配置列表")
    private List<ParamAreaConfig> areaList;

}
