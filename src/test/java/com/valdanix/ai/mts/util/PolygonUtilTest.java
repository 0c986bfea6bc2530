/*
 * Checks PolygonUtil's overlap measures in relative coordinates. One is the IoU of two boxes given
 * as x, y, width and height; the other is the share of a box's area that lies inside a polygon.
 */
package com.valdanix.ai.mts.util;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.RelativePointDto;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

class PolygonUtilTest {

    @Test
    void iouOfOverlappingAndTouchingBoxes() {
        // The overlap is 0.1 * 0.2 = 0.02 and the union is 0.04 + 0.04 - 0.02 = 0.06, so 0.02 /
        // 0.06 = 1/3.
        assertThat(PolygonUtil.iou(new Box(0f, 0f, 0.2f, 0.2f), new Box(0.1f, 0f, 0.2f, 0.2f))).isCloseTo(1 / 3.0, within(1e-6));
        // Boxes that share only the edge x = 0.5 have zero intersection.
        assertThat(PolygonUtil.iou(new Box(0f, 0f, 0.5f, 1f), new Box(0.5f, 0f, 0.5f, 1f))).isZero();
        assertThat(PolygonUtil.iou(new Box(0.1f, 0.1f, 0.3f, 0.3f), new Box(0.1f, 0.1f, 0.3f, 0.3f))).isCloseTo(1, within(1e-6));
    }

    @Test
    void intersectOverBoxIsTheShareOfTheBoxInsideThePolygon() {
        // left half of the frame
        List<RelativePointDto> leftHalf = Arrays.asList(new RelativePointDto(0f, 0f), new RelativePointDto(0.5f, 0f),
                new RelativePointDto(0.5f, 1f), new RelativePointDto(0f, 1f));
        // A box wholly inside must give at least 1; the assertion also accepts values above 1.
        assertThat(PolygonUtil.intersectOverBox(leftHalf, new Box(0.1f, 0.1f, 0.1f, 0.1f))).isGreaterThanOrEqualTo(1);
        // The box spans x 0.4 to 0.6, half of it left of 0.5; the 0.02 tolerance accepts an
        // approximate area.
        assertThat(PolygonUtil.intersectOverBox(leftHalf, new Box(0.4f, 0.4f, 0.2f, 0.2f))).isCloseTo(0.5, within(0.02));
        // A box starting at x 0.6 lies wholly outside.
        assertThat(PolygonUtil.intersectOverBox(leftHalf, new Box(0.6f, 0.4f, 0.2f, 0.2f))).isZero();
    }
}
