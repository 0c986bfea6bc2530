/*
 * Round-trips BufferedImages through OpenCvMatUtil's Mat conversions. It checks the Mat type, the
 * channel order and pixel values for 3-channel BGR and 1-channel gray images, and the conversion
 * of a colour image to gray.
 */
package com.valdanix.ai.mts.util;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

class OpenCvMatUtilTest {

    @Test
    void grayAndRgbImagesSurviveTheRoundTrip() {
        BufferedImage rgb = new BufferedImage(3, 2, BufferedImage.TYPE_3BYTE_BGR);
        // setRGB takes 0xRRGGBB, so this is pure red at (0, 0) and pure blue at (2, 1).
        rgb.setRGB(0, 0, 0xff0000);
        rgb.setRGB(2, 1, 0x0000ff);
        Mat rgbMat = OpenCvMatUtil.rgbImage2Mat(rgb);
        assertThat(rgbMat.type()).isEqualTo(CvType.CV_8UC3);
        // BGR order: red pixel is (0, 0, 255)
        assertThat(rgbMat.get(0, 0)).containsExactly(0, 0, 255);
        BufferedImage rgbBack = OpenCvMatUtil.rgbMat2Image(rgbMat);
        // The mask drops the alpha byte, which getRGB reports as 0xff for an opaque image.
        assertThat(rgbBack.getRGB(0, 0) & 0xffffff).isEqualTo(0xff0000);
        assertThat(rgbBack.getRGB(2, 1) & 0xffffff).isEqualTo(0x0000ff);

        BufferedImage gray = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_GRAY);
        // Band 0 is the only channel of a gray raster.
        gray.getRaster().setSample(1, 1, 0, 77);
        Mat grayMat = OpenCvMatUtil.grayImage2Mat(gray);
        assertThat(grayMat.type()).isEqualTo(CvType.CV_8UC1);
        assertThat(OpenCvMatUtil.grayMatToImage(grayMat).getRaster().getSample(1, 1, 0)).isEqualTo(77);

        // a colour image becomes single-channel luminance
        Mat fromRgb = OpenCvMatUtil.grayImage2Mat(rgb);
        assertThat(fromRgb.type()).isEqualTo(CvType.CV_8UC1);
        // Pure red weighted by the usual luminance factor for red gives 0.299 * 255 ≈ 76.
        assertThat(fromRgb.get(0, 0)[0]).isCloseTo(76, within(1.0));
    }
}
