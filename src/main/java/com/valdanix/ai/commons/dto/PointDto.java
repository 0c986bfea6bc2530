/*
 * Holds a pixel point as boxed doubles.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 点坐标(像素)
 */
@Data
@NoArgsConstructor
public class PointDto {
    private Double x;
    private Double y;

    /**
     * Takes primitives, so this constructor never leaves a coordinate null.
     */
    public PointDto(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
