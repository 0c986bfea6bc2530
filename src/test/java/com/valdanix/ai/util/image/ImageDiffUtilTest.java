/*
 * Checks ImageDiffUtil's similarity score, the fraction of pixels counted as unchanged, on flat
 * gray 20x20 images. In each changed image a 10x10 quarter is repainted, so a change that is
 * detected leaves 300 of 400 pixels equal and gives 0.75. One test compares raw pixels with a
 * tolerance; the other compares them after TransImageUtil's binarisation.
 */
package com.valdanix.ai.util.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

class ImageDiffUtilTest {

    private static BufferedImage filled(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return image;
    }

    /** gray 100 with the top-left quarter set to the given colour */
    private static BufferedImage quarter(Color color) {
        BufferedImage image = filled(20, 20, new Color(100, 100, 100));
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        // 10x10 of 20x20 is 100 of the 400 pixels.
        g.fillRect(0, 0, 10, 10);
        g.dispose();
        return image;
    }

    @Test
    void similarityIsTheShareOfUnchangedPixels() {
        BufferedImage base = filled(20, 20, new Color(100, 100, 100));
        // Identical images give exactly 1.0.
        assertThat(ImageDiffUtil.compareImagesNew(base, base)).isEqualTo(1.0);
        // small brightness changes are within the tolerance
        assertThat(ImageDiffUtil.compareImagesNew(base, quarter(new Color(120, 120, 120)))).isEqualTo(1.0);
        // White at 255 against 100 exceeds the tolerance, so 300 / 400 = 0.75.
        assertThat(ImageDiffUtil.compareImagesNew(base, quarter(Color.WHITE))).isCloseTo(0.75, within(1e-9));
        // a different size is scaled first
        assertThat(ImageDiffUtil.compareImagesNew(base, filled(40, 10, new Color(100, 100, 100)))).isEqualTo(1.0);
    }

    @Test
    void binaryComparisonOnlySeesChangesAcrossTheThreshold() {
        BufferedImage base = filled(20, 20, new Color(100, 100, 100));
        // 100 → 120 stays black after binarisation, 100 → 200 turns white
        assertThat(ImageDiffUtil.compareImagesWithBinary(base, quarter(new Color(120, 120, 120)))).isEqualTo(1.0);
        // 200 crosses the threshold, giving 300 / 400 = 0.75 again.
        assertThat(ImageDiffUtil.compareImagesWithBinary(base, quarter(new Color(200, 200, 200)))).isCloseTo(0.75, within(1e-9));

        // Binarisation yields a TYPE_BYTE_GRAY image holding 255 for the bright quarter and 0 for
        // the gray 100 around it; (15, 15) lies outside the repainted quarter.
        BufferedImage binary = TransImageUtil.binaryImage(quarter(new Color(200, 200, 200)));
        assertThat(binary.getType()).isEqualTo(BufferedImage.TYPE_BYTE_GRAY);
        assertThat(binary.getRaster().getSample(0, 0, 0)).isEqualTo(255);
        assertThat(binary.getRaster().getSample(15, 15, 0)).isZero();
    }
}
