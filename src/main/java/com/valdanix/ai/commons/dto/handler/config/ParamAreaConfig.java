/*
 * Describes an area as a list of corner points with two numeric parameters, paramK and paramB, and
 * implements no handler or publish interface.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.PointDto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

@Data
public class ParamAreaConfig {

	@ApiModelProperty("参数k")
	private Double paramK;

	@ApiModelProperty("参数b")
	private Double paramB;

	@ApiModelProperty("区域每个角的坐标列表")
	private List<PointDto> pointList;
}
