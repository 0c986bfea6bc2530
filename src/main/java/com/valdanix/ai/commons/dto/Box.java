/*
 * Rectangle stored as fractions of the picture size; for example, left 0.25 on a picture 640
 * pixels wide is 160 pixels.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 矩形框, 相对图片宽高的比例(0~1)
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Box {
    private float left;
    private float top;
    private float width;
    private float height;
}
