/*
 * Defines a relative area as a list of corner points, one RelativePointDto per corner,
 * serializable with Lombok-generated accessors.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class RelativeAreaDto implements Serializable {

    @ApiModelProperty("相对区域的每个角的坐标列表")
    private List<RelativePointDto> pointList;
}
