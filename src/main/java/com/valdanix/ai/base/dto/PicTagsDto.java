/*
 * Links a picture-center record id to the tags attached to it, each tag carrying its own region
 * box; Swagger annotations describe both fields.
 */
package com.valdanix.ai.base.dto;

import com.valdanix.ai.commons.dto.TagDto;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("图片标签")
public class PicTagsDto {
    @ApiModelProperty("图片中心记录id")
    private String picId;
    @ApiModelProperty("标签")
    private List<TagDto> tagDtos;
}
