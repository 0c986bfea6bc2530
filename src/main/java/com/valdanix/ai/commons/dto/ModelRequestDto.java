/*
 * Carries the input for an algorithm container: the frame image, codes that select handler type,
 * algorithm and picture class, and a free-form param object.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 算法容器入参
 */
@Data
public class ModelRequestDto {

    /**
     * 帧数据原图片
     */
    private String image;
    /**
     * 处理器类型标识
     */
    private String handlerTypeCode;


    /**
     * 算法的标识
     */
    private String algorithmCode;

    /**
     * 图片类别编码
     */
    private String pictureClassCode;

    /**
     * 其他入参
     */
    private Object param;

    public ModelRequestDto() {
    }

    /**
     * Arguments are assigned in the order image, handlerTypeCode, algorithmCode, pictureClassCode,
     * param. Swapping two of the String arguments still compiles without error.
     */
    public ModelRequestDto(String image, String handlerTypeCode, String algorithmCode, String pictureClassCode, Object param) {
        this.image = image;
        this.handlerTypeCode = handlerTypeCode;
        this.algorithmCode = algorithmCode;
        this.pictureClassCode = pictureClassCode;
        this.param = param;
    }
}
