package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

/**
 * 模型数据模型
 *
 */
@Data
public class ModelDetailDto {


    /**
     * 主键
     */
    private String id;

    /**
     * 模型名称
     */
    private String modelName;

    /**
     * 模型种类
     */
    private short modelType;
    /**
     * 模型种类名称
     */
    private String modelTypeName;
    /**
     * 模型英文代码
     */
    private String modelCode;

    /**
     * 识别场景
     */
    private String scene;

    /**
     * 算法API地址
     */
    private String apiAddress;

    /**
     * 模型描述
     */
    private String description;

    /**
     * 模型矩阵高度
     */
    private short height;

    /**
     * 模型矩阵宽度
     */
    private short width;
    /**
     * 模型路径
     */
    private String modelUrl;
    /**
     * 模型md5
     */
    private String modelMd5;
    /**
     * 模型版本号
     */
    private int modelVersion;
    /**
     * 模型保存方式
     */
    private int modelSaveMode;
    /**
     * 模型文件名
     */
    private String modelFileName;
    /**
     * 标签路径
     */
    private String labelUrl;
    /**
     * 标签保存方式
     */
    private int labelSaveMode;
    /**
     * 标签md5
     */
    private String labelMd5;
    /**
     * 标签版本号
     */
    private int labelVersion;
    /**
     * 标签文件名
     */
    private String labelFileName;
    /**
     * 符号列表
     */
    private List<ModelSignDto> signList;

}
