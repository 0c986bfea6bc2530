/*
 * Holds a point as fractions of image width and height, so (0.5, 0.5) is the centre at any
 * resolution.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 相对点坐标, 相对图片宽高的比例(0~1)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RelativePointDto implements Serializable {
    private Float x;
    private Float y;
}
