package com.valdanix.ai.mts.handler;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.AbstractMtsTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The image handlers (binarize, edgeDetection, linesDetection, connectedComponents,
 * perspectiveTransform, quality): each parent publishes its result and hands its image to a child
 * whose published contours or lines show what that image was.
 * Channels of capture type file: their own pool, which drops no frame while started channels fill the other.
 */
class ImageHandlersTest extends AbstractMtsTest {

    private static final String CONTOURS = "{\"findContoursConfig\":{\"mode\":\"RETR_LIST\",\"method\":\"CHAIN_APPROX_SIMPLE\"},";

    /** A 64x48 colour frame of the background with a filled rectangle. */
    static BufferedImage frame(Color background, Color fill, int x, int y, int w, int h) {
        BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = frame.createGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 64, 48);
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.dispose();
        return frame;
    }

    static String publishTo(String receiver) {
        return "\"publishConfig\":{\"enableHttp\":true,\"httpUrlList\":[\"" + receiver(receiver) + "\"]}}";
    }

    /** The one result published to the receiver. */
    JSONObject body(String receiver) throws InterruptedException {
        JSONArray arrived = received(receiver, 20);
        assertThat(arrived).hasSize(1);
        return arrived.getJSONObject(0).getJSONObject("body");
    }

    /** The result a node published with the Quality code; its data. */
    JSONObject data(String receiver) throws InterruptedException {
        JSONObject body = body(receiver);
        assertThat(body.getString("msgCode")).isEqualTo("Quality");
        return body.getJSONObject("data");
    }

    /** The pixel points of the i-th contour, as x, y, x, y, ... */
    static int[] points(JSONObject data, int i) {
        return data.getJSONArray("contours").getJSONObject(i).getJSONArray("points").stream()
                .flatMapToInt(p -> IntStream.of(((JSONObject) p).getIntValue("x"), ((JSONObject) p).getIntValue("y"))).toArray();
    }

    /** A given threshold, or one that OTSU works out itself with no value set. */
    @ParameterizedTest
    @ValueSource(strings = {"\"THRESH_INPUT\",\"threshold\":150", "\"THRESH_OTSU\""})
    void binarizeHandsTheThresholdedImageToItsChild(String source) throws Exception {
        String name = "binarize-" + System.nanoTime();
        Handler binarize = node("binarize", null, "{\"thresholdConfig\":{\"needGaussianBlur\":false,\"thresholdSource\":"
                + source + ",\"thresholdType\":\"THRESH_BINARY\"}," + publishTo(name));
        VedioConfigDto config = channelWithTree("file", null, binarize,
                node("connectedComponents", binarize, CONTOURS + publishTo(name + "-child")));

        feed(config, frame(Color.GRAY, Color.LIGHT_GRAY, 16, 12, 16, 12), null);

        assertThat(data(name).getString("capturedImageId")).isNotBlank();
        // only the light rectangle is left white: one contour around it, not around the whole frame
        assertThat(points(data(name + "-child"), 0)).containsExactly(16, 12, 16, 23, 31, 23, 31, 12);
    }

    @Test
    void edgeDetectionHandsItsEdgesToLinesDetection() throws Exception {
        String name = "edges-" + System.nanoTime();
        Handler edges = node("edgeDetection", null, "{\"cannyConfig\":{\"threshold1\":50,\"threshold2\":150}," + publishTo(name));
        VedioConfigDto config = channelWithTree("file", null, edges, node("linesDetection", edges,
                "{\"houghLinesConfig\":{\"rho\":1,\"theta\":0.0174533,\"threshold\":15,\"minLineLength\":10,\"maxLineGap\":2},"
                        + publishTo(name + "-child")));

        feed(config, frame(Color.BLACK, Color.WHITE, 16, 12, 32, 24), null);

        data(name);
        // the four sides of the rectangle's outline, nothing across its inside
        assertThat(data(name + "-child").getJSONArray("lines").stream().map(o -> (JSONObject) o).map(l -> {
            int[] p = {l.getJSONObject("startPoint").getIntValue("x"), l.getJSONObject("startPoint").getIntValue("y"),
                    l.getJSONObject("endPoint").getIntValue("x"), l.getJSONObject("endPoint").getIntValue("y")};
            return p[0] == p[2] ? "x=" + p[0] : p[1] == p[3] ? "y=" + p[1] : "slanted";
        })).containsExactlyInAnyOrder("x=15", "x=47", "y=11", "y=35");
    }

    @Test
    void perspectiveTransformHandsTheWarpedRegionToItsChild() throws Exception {
        String name = "perspective-" + System.nanoTime();
        Handler warp = node("perspectiveTransform", null, "{\"calculateConfig\":{\"topLeft\":{\"x\":16,\"y\":12},"
                + "\"topRight\":{\"x\":48,\"y\":12},\"bottomLeft\":{\"x\":16,\"y\":36},\"bottomRight\":{\"x\":48,\"y\":36},"
                + "\"width\":64,\"height\":48}," + publishTo(name));
        VedioConfigDto config = channelWithTree("file", null, warp,
                node("connectedComponents", warp, CONTOURS + publishTo(name + "-child")));

        feed(config, frame(Color.BLACK, Color.WHITE, 16, 12, 16, 12), null);

        data(name);
        // the region (16,12)-(48,36) stretched to 64x48: the rectangle in its top left corner, twice as large
        assertThat(points(data(name + "-child"), 0)).containsExactly(0, 0, 0, 23, 31, 23, 31, 0);
    }

    @Test
    void qualityRunsItsTasksInOrderAndHandsTheResultOn() throws Exception {
        String name = "quality-" + System.nanoTime();
        Handler quality = node("quality", null, "{\"taskList\":[{\"task\":\"CONTOUR\"},"
                + "{\"task\":\"COLOR\",\"config\":{\"color\":\"GRAY\",\"config\":{\"level\":2}}},"
                + "{\"task\":\"COLOR\",\"config\":{\"color\":\"BLACK_WHITE\"}},"
                + "{\"task\":\"SCALE\",\"config\":{\"height\":96,\"width\":128}}]," + publishTo(name));
        VedioConfigDto config = channelWithTree("file", null, quality,
                node("connectedComponents", quality, CONTOURS + publishTo(name + "-child")));

        feed(config, frame(Color.BLACK, Color.WHITE, 16, 12, 16, 12), null);

        data(name);
        // the outline (CONTOUR) in black and white has an outer and an inner contour; SCALE doubled it
        JSONObject contours = data(name + "-child");
        assertThat(contours.getJSONArray("contours")).hasSize(2);
        int[] outer = points(contours, 1);
        int[] xs = IntStream.range(0, outer.length / 2).map(i -> outer[2 * i]).sorted().toArray();
        assertThat(xs[0]).isBetween(28, 32);
        assertThat(xs[xs.length - 1]).isBetween(64, 68);
    }
}
