/*
 * A line segment given by a start point and an end point plus a box, exposed through Position.
 */
package com.valdanix.ai.commons.dto;

import com.valdanix.ai.commons.dto.handler.param.Position;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @descritpion 直线实体类
 */

@Data
@ApiModel("直线")
@AllArgsConstructor
@NoArgsConstructor
public class StraightLineDto implements Position {

    @ApiModelProperty("起始点坐标")
    private PointDto startPoint;

    @ApiModelProperty("结束点坐标")
    private PointDto endPoint;

    /**
     * Stored apart from the two points; nothing here derives it from them.
     */
    @ApiModelProperty("位置")
    private Box box;

}
