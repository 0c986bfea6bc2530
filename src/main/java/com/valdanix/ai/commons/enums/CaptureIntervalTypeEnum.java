/*
 * Chooses whether captures are spaced by frame or by time interval; getText returns the label.
 */
package com.valdanix.ai.commons.enums;

public enum CaptureIntervalTypeEnum {
    frame("按帧截取"),
    time("时间间隔截取");
    private String text;

    public String getText() {
        return text;
    }

    CaptureIntervalTypeEnum(String text){
        this.text = text;
    }
}
