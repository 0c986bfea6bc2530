/*
 * Serializable base for DTOs that carry a record id, with the id described for Swagger.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 带记录id的DTO基类
 */
@Data
public class BaseDto implements Serializable {
    @ApiModelProperty(value = "记录id")
    private String id;
}
