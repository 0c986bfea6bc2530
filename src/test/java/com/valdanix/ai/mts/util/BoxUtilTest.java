/*
 * Checks that BoxUtil maps a box found in a cropped image back into the captured image it was cut
 * from, both for a box in fractions and for a cut in pixels. Boxes are left, top, width, height as
 * fractions; a null captured box means the current image is the captured one.
 */
package com.valdanix.ai.mts.util;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.handler.param.Cut;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

class BoxUtilTest {

    @Test
    void innerBoxIsMappedIntoTheCapturedImage() {
        Box inner = new Box(0.5f, 0f, 0.5f, 1f);
        // no captured box: the current image is the captured one
        assertThat(BoxUtil.getAdjustBoxByBox(null, inner)).isEqualTo(inner);

        // left 0.5 + 0.5 * 0.5 = 0.75, top 0.5 + 0 * 0.5 = 0.5, width 0.5 * 0.5 = 0.25, height 1 *
        // 0.5 = 0.5.
        Box adjusted = BoxUtil.getAdjustBoxByBox(new Box(0.5f, 0.5f, 0.5f, 0.5f), inner);
        assertThat(adjusted).isEqualTo(new Box(0.75f, 0.5f, 0.25f, 0.5f));
    }

    @Test
    void cutPixelsAreMappedIntoTheCapturedImage() {
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_3BYTE_BGR);
        Cut.CutImage cut = new Cut.CutImage(50, 25, 100, 50);

        // Pixels over the 200x100 image: 50 / 200 = 0.25, 25 / 100 = 0.25, 100 / 200 = 0.5, 50 /
        // 100 = 0.5.
        Box whole = BoxUtil.getAdjustBoxByImage(null, cut, image);
        assertThat(whole).isEqualTo(new Box(0.25f, 0.25f, 0.5f, 0.5f));

        // image itself is the right half of the captured image
        Box adjusted = BoxUtil.getAdjustBoxByImage(new Box(0.5f, 0f, 0.5f, 1f), cut, image);
        assertThat(adjusted.getLeft()).isCloseTo(0.625f, within(1e-6f));
        assertThat(adjusted.getWidth()).isCloseTo(0.25f, within(1e-6f));
        assertThat(adjusted.getTop()).isCloseTo(0.25f, within(1e-6f));
        assertThat(adjusted.getHeight()).isCloseTo(0.5f, within(1e-6f));
    }
}
