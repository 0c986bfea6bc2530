/*
 * Describes a handler type by code and name. Lombok supplies accessors, an empty constructor and
 * an all-fields constructor.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 处理器类型
 */
@Data
@ApiModel(description = "处理器类型")
@NoArgsConstructor
@AllArgsConstructor
public class HandlerTypeDto extends BaseDto {


    @ApiModelProperty(value = "编码", example = "earlyWarning")
    private String code;

    @ApiModelProperty(value = "名称", example = "预警")
    private String name;


    @ApiModelProperty(value = "算法记录列表")
    private List<AlgorithmDto> algorithmList;

    /**
     * The algorithms appear both as a list and as its JSON text, and nothing here keeps the two in
     * step.
     */
    @ApiModelProperty(value = "算法记录列表的JSON表示")
    private String algorithmListJson;

}
