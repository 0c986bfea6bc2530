/*
 * Describes a quadrilateral by its four mapped corner points, declared clockwise from top-left;
 * Lombok @Data generates accessors, equality and toString.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class QuadrilateralDto {

    @ApiModelProperty("四边形对应映射后位置的左上角")
    private PointDto topLeft;

    @ApiModelProperty("四边形对应映射后位置的右上角")
    private PointDto topRight;

    @ApiModelProperty("四边形对应映射后位置的右下角")
    private PointDto bottomRight;

    @ApiModelProperty("四边形对应映射后位置的左下角")
    private PointDto bottomLeft;
}
