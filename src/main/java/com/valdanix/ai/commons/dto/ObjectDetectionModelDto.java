package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 物体检测模型数据
 *
 */
@Data
public class ObjectDetectionModelDto {
    /**
     * 模型文件名称
     */
    private String modelFile;
    /**
     * 标签文件名称
     */
    private String labelFile;

    /**
     * 输入变量
     */
    private String input;
    /**
     * 输出变量
     */
    private String detectionBoxes;
    /**
     * 输出变量
     */
    private String detectionScores;
    /**
     * 输出变量
     */
    private String detectionClasses;

    /**
     * 图片检测器GPU占比
     */
    private float gpuOccupy;
    /**
     * 图片检测器GPU设备号
     */
    private String gpuDevice;
}
