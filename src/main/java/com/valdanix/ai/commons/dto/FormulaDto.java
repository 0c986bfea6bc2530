/*
 * Describes a named formula string with low and high thresholds and its computed value; every
 * number is boxed, so any may be null.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(description = "公式详情")
@Data
public class FormulaDto{

    @ApiModelProperty("公式名")
    private String name;

    @ApiModelProperty("公式字符串")
    private String formulaString;

    @ApiModelProperty("公式低阈值")
    private Double lowValue;

    @ApiModelProperty("公式高阈值")
    private Double highValue;

    @ApiModelProperty("公式计算值")
    private Double val;

}
