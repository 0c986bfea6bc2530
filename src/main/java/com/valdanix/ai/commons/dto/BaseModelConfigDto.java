/*
 * Base model configuration: identity, type, labels and update time, plus a download address, MD5
 * and version for both the model file and its labels file.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 描述: 模型基础配置dto
 */
@ApiModel
@Data
public class BaseModelConfigDto implements Serializable {
    @ApiModelProperty("模型id")
    private String modelId;
    @ApiModelProperty("模型编码")
    private String modelCode;
    @ApiModelProperty("模型名称")
    private String modelName;
    @ApiModelProperty("模型类型")
    private int modelType;
    @ApiModelProperty("标签列表")
    private List<SignDto> signList;
    /**
     * Boxed Long, so it can be null, unlike the int versions, which default to 0.
     */
    @ApiModelProperty("更新时间")
    private Long updateTime;
    @ApiModelProperty("下载模型地址")
    private String modelUrl;
    /**
     * This MD5 and version pair with modelUrl; labelMd5 and labelVersion pair with labelUrl.
     */
    private String modelMd5;
    private int modelVersion;
    @ApiModelProperty("下载labels文件地址")
    private String labelUrl;
    private String labelMd5;
    private int labelVersion;
    @ApiModelProperty("下载labels文件地址")
    private String apiAddress;
}
