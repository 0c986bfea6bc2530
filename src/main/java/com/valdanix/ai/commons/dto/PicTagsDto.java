/*
 * Pairs a picture-center record id with its list of tag objects; Lombok @Data generates the
 * accessors, equality and toString.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("图片标签")
@Data
public class PicTagsDto {
    @ApiModelProperty("图片中心记录id")
    private String picId;
    @ApiModelProperty("标签")
    private List<TagDto> tagDtos;
}
