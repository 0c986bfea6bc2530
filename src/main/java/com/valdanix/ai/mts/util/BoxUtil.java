/*
 * Converts boxes in relative 0 to 1 coordinates from a cropped image back to the original capture.
 * getAdjustBoxByImage first turns a pixel cut rectangle into a relative box by dividing by the
 * image's size, then maps that box through getAdjustBoxByBox.
 */
package com.valdanix.ai.mts.util;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.handler.param.Cut;

import java.awt.image.BufferedImage;

/**
 * 相对坐标框(0~1)的换算.
 * capturedBox 是当前图片在抓拍原图中的位置, null 表示当前图片就是原图.
 */
public class BoxUtil {

    /**
     * 当前图片中的框 inner, 换算成在抓拍原图中的框.
     * 例: captured(0.5, 0.5, 0.5, 0.5), inner(0.5, 0, 0.5, 1) → (0.75, 0.5, 0.25, 0.5)
     */
    public static Box getAdjustBoxByBox(Box captured, Box inner) {
        // A null captured box means there was no crop, so inner is copied into a new Box
        // unchanged.
        if (captured == null) {
            return new Box(inner.getLeft(), inner.getTop(), inner.getWidth(), inner.getHeight());
        }
        return new Box(captured.getLeft() + inner.getLeft() * captured.getWidth(),
                captured.getTop() + inner.getTop() * captured.getHeight(),
                inner.getWidth() * captured.getWidth(),
                inner.getHeight() * captured.getHeight());
    }

    /**
     * 从 image 切出的 cutImage(像素位置), 换算成在抓拍原图中的框
     */
    public static Box getAdjustBoxByImage(Box captured, Cut.CutImage cutImage, BufferedImage image) {
        // Width and height are held as float so the divisions below give fractions; x = 50 in a
        // 200 px wide image gives left 0.25.
        float width = image.getWidth();
        float height = image.getHeight();
        Box inner = new Box(cutImage.getX() / width, cutImage.getY() / height,
                cutImage.getW() / width, cutImage.getH() / height);
        return getAdjustBoxByBox(captured, inner);
    }
}
