/*
 * Describes a contour as a list of point coordinates plus a bounding box, typed as a Position;
 * Lombok adds an empty constructor and one taking points, then box.
 */
package com.valdanix.ai.commons.dto;

import com.valdanix.ai.commons.dto.handler.param.Position;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 轮廓实体类
 */

@Data
@NoArgsConstructor
@AllArgsConstructor
@ApiModel(value = "轮廓")
public class ContourDto implements Position {

    @ApiModelProperty(value = "点坐标列表")
    List<PointDto> points;

    @ApiModelProperty(value = "位置")
    private Box box;
}
