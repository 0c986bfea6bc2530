/*
 * Describes a violation event type by code, name and mask colour, adding these to BaseDto's
 * fields. Its image attachments are held twice: as a list of file ids and as a JSON string.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 违规事件
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(description = "违规事件")
public class ViolationDto extends BaseDto {
    @ApiModelProperty(value = "编码")
    private String code;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "蒙板颜色")
    private String color;

    @ApiModelProperty(value = "图片附件id列表")
    private List<String> fileIds;

    /**
     * This is a separate field from fileIds, so each must be set on its own.
     */
    @ApiModelProperty(value = "图片附件id列表的JSON表示")
    private String fileIdsJson;
}
