package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @desc AI 算法 缆绳检测返回结果
 *
 */
@Data
@ApiModel
public class CableResultDto {

    /**
     * 缆绳编号
     */
    @ApiModelProperty(value = "缆绳编号")
    private Integer number;

    /**
     * 曲率
     */
    @ApiModelProperty(value = "曲率")
    private Double curvature;

    /**
     * 是否缆绳
     */
    @ApiModelProperty(value = "是否缆绳")
    private Boolean isCable;

    /**
     * x点坐标
     */
    @ApiModelProperty(value = "x点坐标")
    private List<Double> points_x;

    /**
     * y点坐标
     */
    @ApiModelProperty(value = "y点坐标")
    private List<Double> points_y;
}
