/*
 * Scores how alike two images are as the share of matching pixels. Both methods first pass the
 * second image through sameSize so that every pixel of image1 has a partner. compareImagesNew
 * matches pixels whose luminance from ImageUtil.gray differs by at most 25.
 * compareImagesWithBinary thresholds both images with TransImageUtil and matches equal black or
 * white values.
 */
package com.valdanix.ai.util.image;

import java.awt.image.BufferedImage;

/**
 * 两帧图片的相似度: 相同像素占比(0~1, 1 为完全相同). 尺寸不同时第二张先缩放到第一张的尺寸
 */
public class ImageDiffUtil {

    /**
     * 亮度差不超过此值的像素算相同
     */
    public static final int GRAY_TOLERANCE = 25;

    /**
     * 按亮度比较, 亮度差不超过 GRAY_TOLERANCE 算相同
     */
    public static double compareImagesNew(BufferedImage image1, BufferedImage image2) {
        BufferedImage other = sameSize(image1, image2);
        long same = 0;
        for (int y = 0; y < image1.getHeight(); y++) {
            for (int x = 0; x < image1.getWidth(); x++) {
                // Example: luminance 100 against 125 counts as the same, against 126 it does not.
                if (Math.abs(ImageUtil.gray(image1, x, y) - ImageUtil.gray(other, x, y)) <= GRAY_TOLERANCE) {
                    same++;
                }
            }
        }
        // The long cast keeps width × height from overflowing int; a 100×100 pair with 7500
        // matching pixels scores 0.75.
        return (double) same / ((long) image1.getWidth() * image1.getHeight());
    }

    /**
     * 两张图先二值化, 再比较黑白相同的像素
     */
    public static double compareImagesWithBinary(BufferedImage image1, BufferedImage image2) {
        BufferedImage binary1 = TransImageUtil.binaryImage(image1);
        // The second image is resized before thresholding, so its bilinear blending is thresholded
        // too.
        BufferedImage binary2 = TransImageUtil.binaryImage(sameSize(image1, image2));
        long same = 0;
        for (int y = 0; y < binary1.getHeight(); y++) {
            for (int x = 0; x < binary1.getWidth(); x++) {
                if (binary1.getRaster().getSample(x, y, 0) == binary2.getRaster().getSample(x, y, 0)) {
                    same++;
                }
            }
        }
        return (double) same / ((long) binary1.getWidth() * binary1.getHeight());
    }

    private static BufferedImage sameSize(BufferedImage image1, BufferedImage image2) {
        if (image1.getWidth() == image2.getWidth() && image1.getHeight() == image2.getHeight()) {
            return image2;
        }
        // adjustSize takes height before width.
        return ImageUtil.adjustSize(image2, image1.getHeight(), image1.getWidth());
    }
}
