/*
 * Builds channels whose handler tree has a division node at the root, feeds one synthetic 320x320
 * frame, and checks what the division and each child publish to HTTP receivers. Each test saves an
 * enabled violation so that a detection area can carry its code, writes the division config as
 * JSON text with areas() and publishTo(), and then polls the receivers through bodies() until the
 * expected number of messages is there. Receiver names carry a nanoTime suffix, so each test reads
 * its own receiver.
 */
package com.valdanix.ai.mts.handler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.ai.base.dao.sql.IViolationRepository;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.base.model.sql.Violation;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.AbstractMtsTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Division as root: its cut and detection areas (violations from base's table), and the children
 * that read those areas: dataRecognize, beltDetection, foreignDetection.
 */
class DivisionTreeTest extends AbstractMtsTest {

    /**
     * Left half as four normalized x,y corners separated by semicolons; on the 320-pixel frame it
     * spans pixels 0..160 horizontally.
     */
    private static final String LEFT = "0,0;0.5,0;0.5,1;0,1";

    private static final String RIGHT = "0.5,0;1,0;1,1;0.5,1";

    /**
     * Centre square; on the 320-pixel frame it covers pixels 80..240 both ways.
     */
    private static final String MIDDLE = "0.25,0.25;0.75,0.25;0.75,0.75;0.25,0.75";

    @Autowired
    private IViolationRepository violationRepository;

    /** An enabled violation in base; answers its id. */
    private String violation(String code) {
        Violation violation = new Violation();
        violation.setCode(code);
        violation.setName(code);
        violation.setColor("#ff0000");
        violation.setEnabled(true);
        // The saved entity's id is what areas() places in violationIds.
        return violationRepository.save(violation).getId();
    }

    /** Division areas: (type, area, violation id or null) each. */
    private static String areas(Object... items) {
        // An ordered JSONObject keeps the additionalPropN keys in argument order. Items come in
        // threes, so a length that is not a multiple of 3 throws. For example, areas(1, LEFT,
        // null, 2, RIGHT, id) gives additionalProp1 of type 1 with null violationIds and
        // additionalProp2 of type 2 with [id].
        JSONObject areaMap = new JSONObject(true);
        for (int i = 0; i < items.length; i += 3) {
            areaMap.put("additionalProp" + (i / 3 + 1), new JSONObject().fluentPut("type", items[i])
                    .fluentPut("area", items[i + 1]).fluentPut("violationIds", items[i + 2] == null ? null : new Object[]{items[i + 2]}));
        }
        // The outer object is left open; callers append more fields and the closing brace.
        return "{\"areaMap\":" + areaMap.toJSONString();
    }

    private static String publishTo(String receiver) {
        // A bare field with no outer braces, so it can be joined into a config. F1 is the code the
        // dataRecognize test expects back in pushCodeList.
        return "\"publishConfig\":{\"enableHttp\":true,\"allCount\":1,\"happenCount\":1,\"notRepeatSecond\":0,"
                + "\"formulaPushCode\":\"F1\",\"httpUrlList\":[\"" + receiver(receiver) + "\"]}";
    }

    /** A 320x320 frame: black, the rectangle in grey, the square in white. */
    private static BufferedImage frame(int x, int y, int w, int h, int sx, int sy, int ss) {
        // A new image starts all black. A zero width, height or side draws nothing, which is how a
        // test leaves out the rectangle or the square.
        BufferedImage frame = new BufferedImage(320, 320, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(x, y, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(sx, sy, ss, ss);
        g.dispose();
        return frame;
    }

    /** The bodies the receiver got, waiting until there are the given number. */
    private JSONArray bodies(String receiver, int count) throws InterruptedException {
        // After the first read, up to 50 further reads 200 ms apart (about 10 s) wait for count.
        // hasSize then fails on too few or too many, and each entry's message is unwrapped from
        // body.
        JSONArray arrived = received(receiver, 20);
        for (int i = 0; i < 50 && arrived.size() < count; i++) {
            Thread.sleep(200);
            arrived = received(receiver, 1);
        }
        assertThat(arrived).hasSize(count);
        JSONArray bodies = new JSONArray();
        arrived.forEach(a -> bodies.add(((JSONObject) a).getJSONObject("body")));
        return bodies;
    }

    @Test
    void divisionPublishesItsAreasAndHandsCutAndWholeImageToChildren() throws Exception {
        String name = "division-" + System.nanoTime();
        // Area 1 (left, no violation) and area 2 (right, with a violation). The grayscale child
        // publishes to a receiver of its own, so the two message streams stay apart.
        Handler division = node("division", null, areas(1, LEFT, null, 2, RIGHT, violation("v-" + name)) + "," + publishTo(name) + "}");
        VedioConfigDto channel = channelWithTree("stream", null, division, node("grayscale", division,
                "{\"grayscaleType\":\"WEIGHTED_AVERAGE\"," + publishTo(name + "-child") + "}"));

        // Grey over the left half only; the square has side 0.
        feed(channel, frame(0, 0, 160, 320, 0, 0, 0), null);

        JSONObject published = bodies(name, 1).getJSONObject(0);
        assertThat(published.getString("msgCode")).isEqualTo("Division");
        JSONObject cut = published.getJSONObject("data").getJSONArray("cutList").getJSONObject(0);
        // The cut is LEFT in pixels: 0.5 * 320 = 160 wide and the full 320 high.
        assertThat(new int[]{cut.getIntValue("x"), cut.getIntValue("y"), cut.getIntValue("w"), cut.getIntValue("h")})
                .containsExactly(0, 0, 160, 320);
        JSONObject area = published.getJSONObject("data").getJSONArray("detectionList").getJSONObject(0);
        // Only the area with a violation shows up as a detection, and its name follows its
        // position as the second area.
        assertThat(area.getString("violationCode")).isEqualTo("v-" + name);
        assertThat(area.getString("areaName")).isEqualTo("区域2");
        assertThat(area.getJSONArray("pointList")).hasSize(4);
        // the cut goes to the child with its place in the frame; the whole image (for the detection area) without
        JSONArray children = bodies(name + "-child", 2);
        // Two child messages: one with a null box (whole image), one with LEFT's normalized box.
        assertThat(children.stream().map(c -> ((JSONObject) c).getJSONObject("box")))
                .containsExactlyInAnyOrder(null, JSON.parseObject("{\"left\":0.0,\"top\":0.0,\"width\":0.5,\"height\":1.0}"));
    }

    @Test
    void dataRecognizeReadsTheDetectionAreaAndPublishesTheMatchedFormula() throws Exception {
        String name = "data-" + System.nanoTime();
        // A single type-2 area over the right half.
        Handler division = node("division", null, areas(2, RIGHT, violation("v-" + name)) + "}");
        // The formula is data1 * param1 with param1 = 2, and it passes only inside 90..110.
        VedioConfigDto channel = channelWithTree("stream", "pc-meter", division, node("dataRecognize", division,
                "{\"param\":{},\"formulaFilterConfig\":{\"andAll\":true,\"dataListConfig\":{\"paramName\":\"data\","
                        + "\"paramSize\":1},\"paramListConfig\":{\"paramName\":\"param\",\"paramSize\":1},\"paramValList\":[2],"
                        + "\"formulaList\":[{\"name\":\"double\",\"formulaString\":\"data1 * param1\",\"lowValue\":90,"
                        + "\"highValue\":110}]}," + publishTo(name) + "}"));

        // grey (0.5 bright) in the right half, black in the left: the value is read in the right half only
        feed(channel, frame(160, 0, 160, 320, 0, 0, 0), null);

        JSONObject published = bodies(name, 1).getJSONObject(0);
        assertThat(published.getString("msgCode")).isEqualTo("DataRecognize");
        JSONObject data = published.getJSONObject("data");
        double value = data.getJSONArray("dataValList").getDoubleValue(0);
        // Color.GRAY is 128 of 255, about 50.2 percent. Doubled it gives about 100.4, inside
        // 90..110, so F1 is pushed.
        assertThat(value).isCloseTo(50.2, within(1.5));
        assertThat(data.getJSONArray("formulaValList").getDoubleValue(0)).isCloseTo(value * 2, within(0.001));
        assertThat(data.getJSONArray("pushCodeList")).containsExactly("F1");
    }

    @Test
    void beltAndForeignDetectionReadTheBeltArea() throws Exception {
        String name = "belt-" + System.nanoTime();
        // The belt area is the centre square, pixels 80..240.
        Handler division = node("division", null, areas(2, MIDDLE, violation("v-" + name)) + "}");
        VedioConfigDto channel = channelWithTree("stream", "pc-belt", division,
                node("beltDetection", division, "{\"param\":{}," + publishTo(name) + "}"),
                node("foreignDetection", division, "{\"param\":{}," + publishTo(name + "-foreign") + "}"));

        // grey belt in the middle (pixels 80..240), a white object on it at 140..180
        feed(channel, frame(80, 80, 161, 161, 140, 140, 40), null);

        JSONObject belt = bodies(name, 1).getJSONObject(0);
        assertThat(belt.getString("msgCode")).isEqualTo("BeltDetection");
        assertThat(belt.getJSONObject("data").getString("label")).isEqualTo("belt_normal");
        JSONObject foreign = bodies(name + "-foreign", 1).getJSONObject(0);
        assertThat(foreign.getString("msgCode")).isEqualTo("ForeignDetection");
        assertThat(foreign.getJSONObject("data").getString("foreignArea"))
                .isEqualTo("0.4375,0.4375;0.5625,0.4375;0.5625,0.5625;0.4375,0.5625");
        // The 40x40 object is 1600 pixels. The belt fill is 161x161 = 25921, giving about 0.0617.
        assertThat(foreign.getJSONObject("data").getDoubleValue("areaRatio")).isCloseTo(1600.0 / (161 * 161), within(0.002));
    }

    @Test
    void objectDetectionBelowDivisionPublishes() throws Exception {
        String name = "detect-" + System.nanoTime();
        // The same filter, requiring code person, is used for both processing and publishing.
        String filter = "{\"andAll\":true,\"configList\":[{\"code\":\"person\",\"lowValue\":0,\"highValue\":1}]}";
        Handler division = node("division", null, areas(2, RIGHT, violation("v-" + name)) + "}");
        VedioConfigDto channel = channelWithTree("stream", "pc-person", division, node("objectDetection", division,
                "{\"processFilterConfig\":" + filter + ",\"publishFilterConfig\":" + filter + "," + publishTo(name) + "}"));

        // The rectangle is empty, so only a white 60x60 square at x 200..260 remains, which lies
        // wholly in the right-half area.
        feed(channel, frame(0, 0, 0, 0, 200, 100, 60), null);

        assertThat(bodies(name, 1).getJSONObject(0).getString("msgCode")).isEqualTo("Detection");
    }
}
