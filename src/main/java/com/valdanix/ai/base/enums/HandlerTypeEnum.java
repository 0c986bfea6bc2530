/*
 * Handler types, each with a display text and a flag marking whether the handler depends on an
 * algorithm.
 */
package com.valdanix.ai.base.enums;

public enum HandlerTypeEnum {
    earlyWarning("预警"),
    division("区域划分"),
    quality("质量"),
    same("静止过滤"),
    move("动静检测"),
    classify("图片分类", true),
    objectDetection("目标检测", true),
    objectLocationReset("目标检测区域重置"),
    faceFeature("人脸识别", true),
    grid("网格化", true);

    private String text;
    private boolean dependOnAlgorithm;

    /**
     * Types built without a flag default to not depending on an algorithm.
     */
    HandlerTypeEnum(String text) {
        this(text, false);
    }

    HandlerTypeEnum(String text, boolean dependOnAlgorithm) {
        this.text = text;
        this.dependOnAlgorithm = dependOnAlgorithm;
    }

    public String getText() {
        return text;
    }

    /**
     * True only for classify, objectDetection, faceFeature and grid.
     */
    public boolean isDependOnAlgorithm() {
        return dependOnAlgorithm;
    }
}
