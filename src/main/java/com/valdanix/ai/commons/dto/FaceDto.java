/*
 * One detected face, holding a box and a feature as double arrays.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

@Data
public class FaceDto {
    private double[] box;
    private double[] feature;
}
