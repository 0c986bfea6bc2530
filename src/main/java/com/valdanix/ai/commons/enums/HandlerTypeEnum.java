/*
 * Lists the handler types, each with a label from getText and a flag from isDependOnAlgorithm that
 * tells whether the step depends on running an algorithm model.
 */
package com.valdanix.ai.commons.enums;

/**
* 处理器类型枚举
*/
public enum HandlerTypeEnum {
    earlyWarning("预警"),
    division("区域划分"),
    quality("质量"),
    same("静止过滤"),
    move("动静检测"),
    classify("图片分类",true),
    objectDetection("目标检测",true),
    objectLocationReset("目标检测区域重置"),
    faceFeature("人脸特征",true),
    grid("网格化",true),
    dataRecognize("数据识别",true),
    grayscale("灰度化"),
    binarize("二值化"),
    edgeDetection("边缘检测"),
    linesDetection("直线检测"),
    connectedComponents("连通区域"),
    perspectiveTransform("透视变换"),
    beltDetection("皮带破损",true),
    foreignDetection("皮带异物",true),
    faceRecognize("人脸识别",true),
    cableDetection("缆绳检测",true),
    headPoseDetection("头部姿势",true),
    beltDeviationRecognize("皮带偏差识别",true),
    beltDeviationSeg("皮带偏差分割",true),
    objectFilter("目标过滤",true),
    humanPose("人体姿态",true),
    objectTracking("目标跟踪",true),
    ocrDetection("文字识别",true),

            ;

    private String text;

    //是否表示依赖算法模型的运行
    private boolean dependOnAlgorithm;

    /**
     * Constants declared with only a label get dependOnAlgorithm false; for example grayscale
     * reports false, while objectDetection, declared with true, reports true.
     */
    HandlerTypeEnum(String text){
        this(text, false);
    }
    HandlerTypeEnum(String text, boolean dependOnAlgorithm){
        this.text = text;
        this.dependOnAlgorithm = dependOnAlgorithm;
    }

    public String getText() {
        return text;
    }

    public boolean isDependOnAlgorithm() {
        return dependOnAlgorithm;
    }

}
