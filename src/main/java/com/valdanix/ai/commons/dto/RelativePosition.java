/*
 * Pairs a cropped image with the pixel rectangle, x, y, w and h, where it lies in the original.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.awt.image.BufferedImage;

/**
 * 截取的图片及其在原图中的位置(像素)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RelativePosition {
    private int x;
    private int y;
    private int w;
    private int h;
    private BufferedImage image;
}
