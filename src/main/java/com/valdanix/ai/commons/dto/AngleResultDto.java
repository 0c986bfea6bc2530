package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 角度分类的结果
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AngleResultDto {

    /**
     * 角度的标签
     */
    private String label;
    /**
     * 角度分类的结果
     */
    private Float angle;
}
