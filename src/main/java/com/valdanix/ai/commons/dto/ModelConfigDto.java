/*
 * Carries one model's settings: frame size, recognition interval, confidence thresholds,
 * recognition scope, and the download address, checksum and version of its model and label files,
 * plus a link to a model it depends on that is typed as the base DTO. Lombok @Data generates the
 * accessors, equals and hashCode (over the base DTO's fields too) and toString, and the class is Serializable so it can be sent
 * between processes.
 */
package com.valdanix.ai.commons.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.io.Serializable;
import java.util.List;

/**
 * @description 模型dto
 */
@ApiModel("模型")
@Data
@EqualsAndHashCode(callSuper = true)
public class ModelConfigDto extends BaseModelConfigDto implements Serializable {


    @ApiModelProperty("高")
    private int height;

    @ApiModelProperty("宽")
    private int width;

    /**
     * 识别间隔
     */
    @ApiModelProperty("识别间隔")
    private int discernFrequency;

    @ApiModelProperty("是否保存低置信率图片")
    private boolean saveLowConfidence;

    @ApiModelProperty("低置信率")
    private float lowerConfidence;

    @ApiModelProperty("高置信率")
    private float higherConfidence;

    @ApiModelProperty("是否人脸识别")
    private boolean faceRecognition;

    @ApiModelProperty("模型识别范围, whole  识别完整图片 region 识别最小化区域")
    private String recognitionScope;

    @ApiModelProperty("更新时间")
    private Long updateTime;

    @ApiModelProperty("下载模型地址")
    private String modelUrl;

    /**
     * 模型文件MD5
     */
    private String modelMd5;

    /**
     * 模型文件版本
     */
    private int modelVersion;

    @ApiModelProperty("下载labels文件地址")
    private String labelUrl;

    private String labelMd5;

    private int labelVersion;

    @ApiModelProperty("依赖模型")
    private BaseModelConfigDto dependingModel;

    @JsonIgnore
    private String dependingId;

    @JsonIgnore
    private List<SignDto> dependingSignList;

    @JsonIgnore
    private String areaId;


}
