/*
 * Describes a model for transfer: identity, category code and label, scene, stream address and
 * network input size, plus matching address, storage mode, MD5, version and file-name fields for
 * the model file and for its label file, and the model's tag list.
 */
package com.valdanix.ai.base.dto;

import com.valdanix.ai.commons.dto.ModelSignDto;
import lombok.Data;

import java.util.List;

@Data
public class ModelDetailDto {

    private String id;

    /**
     * 模型名称
     */
    private String modelName;

    /**
     * 模型类别（目标检测：1，图像识别：2，人脸识别：3）
     */
    private short modelType;

    /**
     * Label for modelType; ModelTypeEnum.getName yields such labels for codes 1 to 3 and null for
     * any other code.
     */
    private String modelTypeName;

    /**
     * 模型编码
     */
    private String modelCode;

    /**
     * 应用场景
     */
    private String scene;

    /**
     * 视频流地址
     */
    private String apiAddress;

    /**
     * 模型描述
     */
    private String description;

    /**
     * 高度（网络）
     */
    private short height;

    /**
     * 宽度（网络）
     */
    private short width;

    /**
     * 模型地址
     */
    private String modelUrl;

    /**
     * 模型md5检验码
     */
    private String modelMd5;

    /**
     * 模型版本号
     */
    private int modelVersion;

    /**
     * 模型存储方式
     */
    private int modelSaveMode;


    /**
     * 模型文件名称
     */
    private String modelFileName;

    /**
     * 模型标签文件地址
     */
    private String labelUrl;

    /**
     * 模型标签存储方式
     */
    private int labelSaveMode;

    /**
     * 模型标签检验码
     */
    private String labelMd5;

    /**
     * 模型标签版本号
     */
    private int labelVersion;

    /**
     * 模型标签文件名称
     */
    private String labelFileName;

    /**
     * 标签
     */
    private List<ModelSignDto> signList;

}
