/*
 * Maps one label key of a model to its display name, linked by modelId.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 模型标签
 */
@Data
public class ModelSignDto {
    private String id;

    @ApiModelProperty("模型id")
    private String modelId;

    @ApiModelProperty("标签key")
    private String key;

    @ApiModelProperty("标签名称")
    private String val;
}
