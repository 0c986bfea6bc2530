/*
 * One detected target, with its label, score, Box, image id and a free-form info map. The score is
 * a boxed Float, so it may be null.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.Map;

/**
 * 算法检测出的目标
 */
@Data
public class DetectedObj {
    private String label;
    /**
     * 标签记录id
     */
    private String labelId;
    /**
     * 标签名称
     */
    private String labelVal;
    private Float score;
    private Box box;
    private String imageId;
    private Map<String, Object> info;
    /**
     * 是否检测的是整个区域
     */
    private boolean wholeArea;
}
