/*
 * Lombok data holder that pairs a named formula string with a low and a high threshold; every
 * field is boxed, so unset values stay null.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class FormulaConfig {

    @ApiModelProperty(value = "公式名")
    private String name;

    @ApiModelProperty(value = "公式字符串")
    private String formulaString;

    @ApiModelProperty(value = "公式低阈值")
    private Double lowValue;

    @ApiModelProperty(value = "公式高阈值")
    private Double highValue;
}
