/*
 * Holds one classification result: a label, its confidence and score, and a Box locating it.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 图片分类结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImageLabelResultDto {
    private String label;
    private Float confidence;
    private Box box;
    private Float score;
}
