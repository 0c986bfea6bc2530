/*
 * Transfer object for an algorithm's code, name and description, with the id inherited from
 * BaseDto. Because callSuper is set, equals and hashCode include that id.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 算法
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "算法")
public class AlgorithmDto extends BaseDto {
    @ApiModelProperty(value = "编码")
    private String code;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "描述")
    private String description;
}
