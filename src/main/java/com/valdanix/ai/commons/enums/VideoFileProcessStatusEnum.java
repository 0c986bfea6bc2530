/*
 * Status of a video-file processing job (ready, processing, stopping, stopped, finished), each
 * with a label from getText.
 */
package com.valdanix.ai.commons.enums;

public enum VideoFileProcessStatusEnum {
    ready("待执行"),
    processing("执行中"),
    stopping("终止中"),
    stopped("已终止"),
    finished("已完成");
    private String text;

    public String getText() {
        return text;
    }

    VideoFileProcessStatusEnum(String text){
        this.text = text;
    }
}
