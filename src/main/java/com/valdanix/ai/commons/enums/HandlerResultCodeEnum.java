/*
 * Names the kinds of result a handler can produce, each with a label and a code string returned by
 * getCode. The code usually matches the constant's name, but not always: Grayscale yields
 * "GrayScale", so matching on name() and on getCode() gives different strings for that constant.
 */
package com.valdanix.ai.commons.enums;

public enum HandlerResultCodeEnum {
    EarlyWarning("预警","EarlyWarning"),
    Quality("质量","Quality"),
    Division("分割","Division"),
    Same("相同过滤","Same"),
    Move("动静变化","Move"),
    Classify("图像分类","Classify"),
    Detection("目标检测","Detection"),
    FaceFeature("人脸特征","FaceFeature"),
    Grid("网格化","Grid"),
    DataRecognize("数据识别","DataRecognize"),
    Grayscale("灰度化","GrayScale"),
    BeltDetection("皮带破损","BeltDetection"),
    ForeignDetection("皮带异物","ForeignDetection"),
    CableDetection("缆绳检测","CableDetection"),
    HeadPoseDetection("头部姿势","HeadPoseDetection"),
    BeltDeviationRecognize("皮带偏差识别","BeltDeviationRecognize"),
    BeltDeviationSeg("皮带偏差分割","BeltDeviationSeg"),
    HumanPose("人体姿态","HumanPose"),


    ;
    private String text;

    public String getCode() {
        return code;
    }

    private String code;

    HandlerResultCodeEnum(String text, String code){
        this.text = text;
        this.code = code;
    }
}
