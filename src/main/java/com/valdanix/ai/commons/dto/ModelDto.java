/*
 * Carries a model's descriptive fields plus the URL, MD5, file name, save mode and version of both
 * the model file and its label file.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 模型
 */
@Data
public class ModelDto {
    private String id;
    private String modelName;
    private short modelType;
    private String modelTypeName;
    private String modelCode;
    private String scene;
    private String apiAddress;
    private String description;
    /**
     * Primitive short, so an unset height or width reads as 0, not null.
     */
    private short height;
    private short width;
    private String modelUrl;
    private String modelMd5;
    private String modelFileName;
    private int modelSaveMode;
    private int modelVersion;
    private String labelUrl;
    private String labelMd5;
    private int labelVersion;
    private String labelFileName;
    private int labelSaveMode;
}
