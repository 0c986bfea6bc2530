/*
 * One alarm picture: the PicDto properties copied from a stored picture, plus the tags the picture
 * service returns for that picture's id.
 */
package com.valdanix.ai.alcs.dto;

import com.valdanix.ai.commons.dto.PicDto;
import com.valdanix.ai.commons.dto.TagDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 报警图片及其标签
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("报警图片")
public class AlarmPicDto extends PicDto {
    @ApiModelProperty("标签")
    private List<TagDto> tags;
}
