/*
 * Result codes for handler stages, each pairing a display text with a code string equal to the
 * constant's own name.
 */
package com.valdanix.ai.base.enums;

public enum HandlerResultCodeEnum {
    EarlyWarning("预警", "EarlyWarning"),
    Quality("质量", "Quality"),
    Division("分割", "Division"),
    Same("相同过滤", "Same"),
    Move("动静变化", "Move"),
    Classify("图像分类", "Classify"),
    Detection("目标检测", "Detection"),
    FaceFeature("人脸特征提取", "FaceFeature"),
    Grid("网格化", "Grid");

    private String text, code;

    HandlerResultCodeEnum(String text, String code) {
        this.text = text;
        this.code = code;
    }

    /**
     * Only the code string is exposed by a getter.
     */
    public String getCode() {
        return code;
    }
}
