/*
 * Describes one area of an image: its name, type and range string, the models to run, and options
 * for picture-difference checks, alarms and output size. The annotations document it for Swagger,
 * and Lombok @Data supplies accessors, with isX getters for the boolean fields.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel
@Data
public class AreaDto {
    @ApiModelProperty("id")
    private String id;
    @ApiModelProperty("区域名称")
    private String areaName;
    @ApiModelProperty("区域类型")
    private String areaType;
    @ApiModelProperty("区域范围")
    private String area;
    @ApiModelProperty("模型列表")
    private List<ModelConfigDto> tsModelDtos;
    @ApiModelProperty("是否图片差异比")
    private boolean picDifference;
    @ApiModelProperty("图片差异阈值")
    private float differenceThreshold;
    @ApiModelProperty("是否进入通用报警")
    private boolean needAlarm;
    @ApiModelProperty("高,原始像素为0")
    private int height;
    @ApiModelProperty("宽,原始像素为0")
    private int width;
}
