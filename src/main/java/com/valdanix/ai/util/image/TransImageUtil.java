/*
 * Turns an image into a black-and-white TYPE_BYTE_GRAY copy by thresholding each pixel's luminance
 * from ImageUtil.gray; ImageDiffUtil compares images in this form.
 */
package com.valdanix.ai.util.image;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * 图片色彩转换
 */
public class TransImageUtil {

    /**
     * 二值化阈值: 亮度不低于此值为白(255), 否则为黑(0)
     */
    public static final int BINARY_THRESHOLD = 128;

    /**
     * 二值化, 结果为只含 0 和 255 的 TYPE_BYTE_GRAY
     */
    public static BufferedImage binaryImage(BufferedImage image) {
        BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = result.getRaster();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Example: luminance 128 becomes 255 and 127 becomes 0.
                raster.setSample(x, y, 0, ImageUtil.gray(image, x, y) >= BINARY_THRESHOLD ? 255 : 0);
            }
        }
        return result;
    }
}
