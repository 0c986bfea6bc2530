/*
 * Runs further model handlers in trees fed through the base class and checks their outputs at the
 * STANDIN receivers, reusing frame, filter, http, labels and arrived from ModelHandlerOutputsTest.
 * One test calls PredictServiceImpl directly instead of running a tree. Several tests place a
 * handler under ringDetection, so it works on the ring region cut out by objectDetection, and
 * check results that differ from what the whole frame would give. objectFilter's miss count per
 * channel is read from ObjectFilterCache so two feeds are handled in order.
 */
package com.valdanix.ai.mts.handler;

import static com.valdanix.ai.mts.handler.ModelHandlerOutputsTest.arrived;
import static com.valdanix.ai.mts.handler.ModelHandlerOutputsTest.filter;
import static com.valdanix.ai.mts.handler.ModelHandlerOutputsTest.frame;
import static com.valdanix.ai.mts.handler.ModelHandlerOutputsTest.http;
import static com.valdanix.ai.mts.handler.ModelHandlerOutputsTest.labels;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.commons.dto.DataRecognizeObj;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.AbstractMtsTest;
import com.valdanix.ai.mts.handler.cache.ObjectFilterCache;
import com.valdanix.ai.mts.service.PredictServiceImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * faceFeature, faceRecognize (and the faces it hands its child), grid, objectFilter, humanPose in
 * running trees; frames as in {@link ModelHandlerOutputsTest}.
 */
class ModelHandlersTest extends AbstractMtsTest {

    /**
     * Read by the objectFilter test to see the first frame's miss counted before the second frame
     * goes in.
     */
    @Autowired
    private ObjectFilterCache objectFilterCache;

    @Autowired
    private PredictServiceImpl predictService;

    /** Dark frame, white objects at cells 2..5 / 2..5 and 10..13 / 8..11. */
    private static final int[] FIRST = {20, 16, 40, 32, 255};
    /**
     * At (100, 64) in the 160x128 frame: left 100 / 160 = 0.625, top 64 / 128 = 0.5.
     */
    private static final int[] SECOND = {100, 64, 40, 32, 255};

    /** On grey: a white ring (cells 2..7 / 2..7) around a black hole (cells 4..5 / 4..5), a black square at cells 10..13 / 8..11. */
    private static final int[][] RING = {{20, 16, 60, 48, 255}, {40, 32, 20, 16, 0}, {100, 64, 40, 32, 0}};

    /** objectDetection handing its child the ring (person), not the black square (no_person). */
    private static Handler ringDetection() {
        // No publishConfig, so the root publishes nothing; the person filter decides which region
        // its child is handed.
        return node("objectDetection", null, new JSONObject().fluentPut("processFilterConfig", filter("person", 0.5, 1))
                .fluentPut("publishFilterConfig", filter("person", 0.5, 1)));
    }

    @Test
    void predictAnswersTheReturnClass() throws Exception {
        // The last argument names the class the prediction's answer is read into; one value comes
        // back for the one bright square.
        DataRecognizeObj ret = predictService.process(frame(30, FIRST), "dataRecognize", "dataRecognize", "pc-meter", null, DataRecognizeObj.class);
        assertThat(ret.getDataValList()).hasSize(1);
    }

    @Test
    void faceFeaturePublishesFeaturesOfEachFace() throws Exception {
        // faceFeature gets no filters here; its only config is where to publish.
        VedioConfigDto channel = channelWithTree("stream", "pc-face",
                node("faceFeature", null, new JSONObject().fluentPut("publishConfig", http("h10-feature"))));

        feed(channel, frame(30, FIRST), null);

        JSONObject published = arrived("h10-feature", channel.getVideoChannelId(), 1, 20).get(0);
        assertThat(published.getString("msgCode")).isEqualTo("FaceFeature");
        JSONArray results = published.getJSONObject("data").getJSONArray("resultList");
        assertThat(results).hasSize(1);
        // The face's box is in frame fractions: 20 / 160 = 0.125.
        assertThat(results.getJSONObject(0).getJSONObject("box").getDoubleValue("left")).isCloseTo(0.125, within(0.001));
        // Six elements of feature are expected for the face.
        assertThat(results.getJSONObject(0).getJSONObject("info").getJSONArray("feature")).hasSize(6);
    }

    @Test
    void faceRecognizeHandsEachFaceToItsChild() throws Exception {
        Handler root = node("faceRecognize", null, new JSONObject().fluentPut("publishConfig", http("h10-faces")));
        // the child classifies the face cut out of the frame: bright, so helmet (the dark frame would give no_helmet)
        JSONObject classify = new JSONObject().fluentPut("processFilterConfig", filter("helmet", 0.4, 1))
                .fluentPut("publishFilterConfig", filter("helmet", 0.4, 1)).fluentPut("publishConfig", http("h10-face-child"));
        VedioConfigDto channel = channelWithTree("stream", "pc-helmet", root, node("classify", root, classify));

        // Two faces, FIRST and SECOND, so the child must run once for each.
        feed(channel, frame(30, FIRST, SECOND), null);

        JSONObject faces = arrived("h10-faces", channel.getVideoChannelId(), 1, 20).get(0);
        assertThat(faces.getJSONObject("data").getJSONArray("resultList")).hasSize(2)
                .allSatisfy(face -> assertThat(((JSONObject) face).getString("faceId")).isNotBlank());
        // Waits for two bodies, one per face.
        List<JSONObject> children = arrived("h10-face-child", channel.getVideoChannelId(), 2, 20);
        assertThat(children).hasSize(2).allSatisfy(child -> assertThat(labels(child)).containsExactly("helmet"));
        // The child's boxes are in frame fractions, 20 / 160 = 0.125 and 100 / 160 = 0.625, not
        // relative to the face cut.
        assertThat(children.stream().map(c -> c.getJSONObject("box").getDoubleValue("left")).collect(Collectors.toList()))
                .containsExactlyInAnyOrder(0.125, 0.625);
    }

    @Test
    void faceRecognizeRecognizesTheRegionItIsHanded() throws Exception {
        Handler root = ringDetection();
        // As the child of ringDetection, faceRecognize is handed the ring region, not the frame.
        VedioConfigDto channel = channelWithTree("stream", "pc-person", root,
                node("faceRecognize", root, new JSONObject().fluentPut("publishConfig", http("h10-face-cut"))));

        feed(channel, frame(128, RING), null);

        // in the ring cut out only the hole stands out, in its middle third
        JSONArray faces = arrived("h10-face-cut", channel.getVideoChannelId(), 1, 20).get(0).getJSONObject("data").getJSONArray("resultList");
        assertThat(faces).hasSize(1);
        // The ring is 60 pixels wide from x 20 and the hole starts at x 40, so 20 / 60 = 0.333 of
        // the cut: this box is relative to the cut region.
        assertThat(faces.getJSONObject(0).getJSONObject("box").getDoubleValue("left")).isCloseTo(0.333, within(0.05));
    }

    @Test
    void gridCountsCellsPerLabelInTheConfiguredGrid() throws Exception {
        // Four columns in one row give cells 40 pixels wide in the 160-pixel frame; meter_high
        // passes for counts 1 to 4.
        JSONObject config = new JSONObject().fluentPut("gridCount", new JSONObject().fluentPut("columnCount", 4).fluentPut("rowCount", 1))
                .fluentPut("processFilterConfig", filter("meter_high", 1, 4)).fluentPut("publishFilterConfig", filter("meter_high", 1, 4))
                .fluentPut("publishConfig", http("h10-grid"));
        VedioConfigDto channel = channelWithTree("stream", "pc-meter", node("grid", null, config));

        // of 4 columns only the first is bright
        feed(channel, frame(20, new int[]{0, 0, 40, 128, 240}), null);

        JSONObject published = arrived("h10-grid", channel.getVideoChannelId(), 1, 20).get(0);
        assertThat(published.getString("msgCode")).isEqualTo("Grid");
        JSONArray results = published.getJSONObject("data").getJSONArray("resultList");
        assertThat(results).hasSize(1);
        assertThat(results.getJSONObject(0).getString("label")).isEqualTo("meter_high");
        // Only the bright first column, one cell of four, is counted as meter_high.
        assertThat(results.getJSONObject(0).getIntValue("count")).isEqualTo(1);
    }

    @Test
    void objectFilterLetsTheTreeGoOnOnlyAfterEnoughMisses() throws Exception {
        // notMatchCnt 2: two misses are needed before the grayscale child runs.
        Handler root = node("objectFilter", null,
                new JSONObject().fluentPut("processFilterConfig", filter("person", 0.5, 1)).fluentPut("notMatchCnt", 2));
        VedioConfigDto channel = channelWithTree("stream", "pc-person", root,
                node("grayscale", root, new JSONObject().fluentPut("grayscaleType", "WEIGHTED_AVERAGE")
                        .fluentPut("publishConfig", http("h10-filter-child"))));
        String ch = channel.getVideoChannelId();

        // a plain frame has no object: first miss stops the tree, the second lets it go on
        feed(channel, frame(100), null);
        // Polls up to 100 times at 100 ms, about 10 seconds, until the first miss is counted;
        // without it the second frame could be handled before the first.
        for (int i = 0; i < 100 && objectFilterCache.get(ch) == null; i++) {
            Thread.sleep(100);
        }
        // Count 1 after the first miss, which stopped the tree.
        assertThat(objectFilterCache.get(ch)).isEqualTo(1);
        feed(channel, frame(100), null);

        // Exactly one child output, from the second frame.
        assertThat(arrived("h10-filter-child", ch, 1, 20)).hasSize(1);
        // After a further second the receiver still holds one body for the channel, so the first
        // frame did not get through.
        Thread.sleep(1000);
        assertThat(arrived("h10-filter-child", ch, 1, 1)).hasSize(1);
    }

    @Test
    void objectFilterRecognizesTheRegionItIsHanded() throws Exception {
        Handler root = ringDetection();
        // notMatchCnt 1 lets the tree go on at the first miss, so one frame is enough.
        Handler filter = node("objectFilter", root,
                new JSONObject().fluentPut("processFilterConfig", filter("person", 0.5, 1)).fluentPut("notMatchCnt", 1));
        VedioConfigDto channel = channelWithTree("stream", "pc-person", root, filter,
                node("grayscale", filter, new JSONObject().fluentPut("grayscaleType", "WEIGHTED_AVERAGE")
                        .fluentPut("publishConfig", http("h10-filter-cut"))));

        // The detection root hands the objectFilter the ring region, not the whole frame.
        feed(channel, frame(128, RING), null);

        // the ring cut out holds no person (its hole is no_person): a miss, so the tree goes on
        assertThat(arrived("h10-filter-cut", channel.getVideoChannelId(), 1, 20)).hasSize(1);
    }

    @Test
    void humanPoseRecognizesTheRegionItIsHanded() throws Exception {
        Handler root = ringDetection();
        // The child keeps no_person; inside the ring region only the black hole can give it, and
        // the root does not hand on the black square.
        VedioConfigDto channel = channelWithTree("stream", "pc-person", root, node("humanPose", root,
                new JSONObject().fluentPut("processFilterConfig", filter("no_person", 0.5, 1))
                        .fluentPut("publishFilterConfig", filter("no_person", 0.5, 1)).fluentPut("publishConfig", http("h10-pose-cut"))));

        feed(channel, frame(128, RING), null);

        // the hole in the ring, pixels (40, 32) 20x16 of the frame, not the black square
        JSONObject box = arrived("h10-pose-cut", channel.getVideoChannelId(), 1, 20).get(0).getJSONObject("data")
                .getJSONArray("resultList").getJSONObject(0).getJSONObject("box");
        // Hole at pixels (40, 32): 40 / 160 = 0.25 and 32 / 128 = 0.25, so humanPose's boxes here
        // are in frame fractions, unlike faceRecognize's box relative to the cut.
        assertThat(box.getDoubleValue("left")).isCloseTo(0.25, within(0.03));
        assertThat(box.getDoubleValue("top")).isCloseTo(0.25, within(0.03));
    }

    @Test
    void humanPosePublishesPosesInRange() throws Exception {
        // On this grey frame the white FIRST rectangle is rated person and the black one
        // no_person; only person passes.
        JSONObject config = new JSONObject().fluentPut("processFilterConfig", filter("person", 0.5, 1))
                .fluentPut("publishFilterConfig", filter("person", 0.5, 1)).fluentPut("publishConfig", http("h10-pose"));
        VedioConfigDto channel = channelWithTree("stream", "pc-person", node("humanPose", null, config));

        // grey frame: the white object is a person, the black one no_person
        feed(channel, frame(128, FIRST, new int[]{100, 64, 40, 32, 0}), null);

        JSONObject published = arrived("h10-pose", channel.getVideoChannelId(), 1, 20).get(0);
        assertThat(published.getString("msgCode")).isEqualTo("HumanPose");
        assertThat(labels(published)).containsExactly("person");
        // Five keypoints are expected in the pose's info.
        assertThat(published.getJSONObject("data").getJSONArray("resultList").getJSONObject(0)
                .getJSONObject("info").getJSONArray("keypoints")).hasSize(5);
    }
}
