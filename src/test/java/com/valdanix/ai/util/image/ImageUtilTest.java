/*
 * Checks ImageUtil's helpers on a 100x50 image whose left half is white. The tests cover cropping
 * by relative box and by polygon with pixel offsets, parsing area strings into relative points, a
 * point-in-polygon test, black and white pixel counts, resizing, Base64 round trips and writing to
 * a file. Relative coordinates are fractions of width and height, and each expected pixel size
 * below follows from multiplying them out.
 */
package com.valdanix.ai.util.image;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.RelativePointDto;
import com.valdanix.ai.commons.dto.RelativePosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class ImageUtilTest {

    /** 100x50: left half white, right half black */
    private static BufferedImage halves() {
        // A new TYPE_3BYTE_BGR image starts all black, so only the left half is painted.
        BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 50, 50);
        g.dispose();
        return image;
    }

    @Test
    void cutTakesTheRelativeBoxAndClampsAtTheEdge() {
        // x = 0.4 * 100 = 40, width 0.2 * 100 = 20, y = 0.2 * 50 = 10, height 0.6 * 50 = 30. Cut
        // column 9 is image column 49 (white) and cut column 10 is column 50 (black).
        BufferedImage cut = ImageUtil.cut(halves(), new Box(0.4f, 0.2f, 0.2f, 0.6f));
        assertThat(cut.getWidth()).isEqualTo(20);
        assertThat(cut.getHeight()).isEqualTo(30);
        assertThat(cut.getRGB(9, 0) & 0xffffff).isEqualTo(0xffffff);
        assertThat(cut.getRGB(10, 0) & 0xffffff).isZero();

        // x 90 plus width 30 would reach 120 and is clamped to 100, giving width 10; y 25 plus
        // height 30 would reach 55 and is clamped to 50, giving height 25.
        BufferedImage beyond = ImageUtil.cut(halves(), new Box(0.9f, 0.5f, 0.3f, 0.6f));
        assertThat(beyond.getWidth()).isEqualTo(10);
        assertThat(beyond.getHeight()).isEqualTo(25);
    }

    @Test
    void cutPolygenKeepsThePolygonInItsBoundingBox() {
        // triangle (0,0) (0.5,0) (0,1) over the white half
        RelativePosition position = ImageUtil.cutPolygen(halves(), "0,0;0.5,0;0,1");
        // The triangle spans 0 to 0.5 * 100 = 50 in x and 0 to 1 * 50 = 50 in y, so the offset is
        // (0, 0) and the size 50x50.
        assertThat(new int[]{position.getX(), position.getY(), position.getW(), position.getH()}).containsExactly(0, 0, 50, 50);
        assertThat(position.getImage().getRGB(2, 2) & 0xffffff).isEqualTo(0xffffff);
        // outside the triangle is blacked out
        assertThat(position.getImage().getRGB(45, 45) & 0xffffff).isZero();

        // x from 0.2 * 100 = 20 to 80 and y from 0.2 * 50 = 10 to 30 give offset (20, 10) and size
        // 60x20.
        RelativePosition offset = ImageUtil.cutPolygen(halves(), "0.2,0.2;0.8,0.2;0.8,0.6;0.2,0.6");
        assertThat(new int[]{offset.getX(), offset.getY(), offset.getW(), offset.getH()}).containsExactly(20, 10, 60, 20);
    }

    @Test
    void areaStringIsParsedIntoRelativePoints() {
        // Points are split on ';' and coordinates on ','. The space after a comma and the trailing
        // ';' are accepted, and the points compare equal by value.
        List<RelativePointDto> points = ImageUtil.getRelativePointListByStr("0.1,0.2;0.3, 0.4;");
        assertThat(points).containsExactly(new RelativePointDto(0.1f, 0.2f), new RelativePointDto(0.3f, 0.4f));
    }

    @Test
    void pointInPolygonCountsTheBorderAsInside() {
        List<Point2D.Double> square = Arrays.asList(new Point2D.Double(0, 0), new Point2D.Double(10, 0),
                new Point2D.Double(10, 10), new Point2D.Double(0, 10));
        assertThat(ImageUtil.isPtInPoly(new Point2D.Double(5, 5), square)).isTrue();
        // (10, 5) lies on the right edge and counts as inside.
        assertThat(ImageUtil.isPtInPoly(new Point2D.Double(10, 5), square)).isTrue();
        assertThat(ImageUtil.isPtInPoly(new Point2D.Double(11, 5), square)).isFalse();
    }

    @Test
    void blackAndWhitePixelsAreCountedOnColourAndGrayImages() {
        // Each half is 50 * 50 = 2500 pixels.
        assertThat(ImageUtil.getBlackWhiteCnt(halves())).containsExactly(2500, 2500);

        BufferedImage gray = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_GRAY);
        // One pixel per value, so the counts of 1 show that 100 and 200 fall into neither class.
        int[] samples = {10, 100, 200, 250};
        for (int x = 0; x < 4; x++) {
            gray.getRaster().setSample(x, 0, 0, samples[x]);
        }
        // raw gray values: 10 is black, 250 white, 100 and 200 neither
        assertThat(ImageUtil.getBlackWhiteCnt(gray)).containsExactly(1, 1);
    }

    @Test
    void sizeBase64AndFileConversions(@TempDir Path dir) throws Exception {
        // The arguments are height then width: 10, 40 gives an image 40 wide and 10 high.
        BufferedImage resized = ImageUtil.adjustSize(halves(), 10, 40);
        assertThat(resized.getWidth()).isEqualTo(40);
        assertThat(resized.getHeight()).isEqualTo(10);
        // Zero sizes leave the image at its own width of 100.
        assertThat(ImageUtil.adjustSize(halves(), 0, 0).getWidth()).isEqualTo(100);

        // Only the blue byte is checked after the Base64 round trip, and the loose bounds accept
        // small changes in pixel values.
        BufferedImage decoded = ImageUtil.base64ToImage(ImageUtil.imageToBase64(halves()));
        assertThat(decoded.getWidth()).isEqualTo(100);
        assertThat(decoded.getRGB(10, 10) & 0xff).isGreaterThan(240);
        assertThat(decoded.getRGB(90, 10) & 0xff).isLessThan(15);

        // Directories a and b do not exist yet, so the test expects imageToFile to create them.
        File file = dir.resolve("a/b/c.jpg").toFile();
        ImageUtil.imageToFile(halves(), "jpg", file.getPath());
        assertThat(ImageIO.read(file).getHeight()).isEqualTo(50);
    }
}
