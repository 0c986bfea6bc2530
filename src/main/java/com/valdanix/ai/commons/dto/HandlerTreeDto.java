/*
 * Describes a handler tree record by code, name and channel id, adding these fields to BaseDto's,
 * with equality that also compares the inherited fields.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 处理树
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "处理树")
public class HandlerTreeDto extends BaseDto {
    @ApiModelProperty(value = "编码")
    private String code;

    @ApiModelProperty(value = "名称")
    private String name;

    /**
     * Left empty for a tree template, according to its label.
     */
    @ApiModelProperty(value = "通道id, 树模板为空")
    private String channelId;
}
