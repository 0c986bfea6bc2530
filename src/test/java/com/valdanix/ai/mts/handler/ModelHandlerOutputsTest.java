/*
 * Feeds drawn frames into handler trees built on the shared test context of AbstractMtsTest, then
 * checks what reaches the STANDIN server's HTTP receivers and the topics read back with consume.
 * Each test builds its handler configs as JSON with filter and http, draws its frame with frame,
 * and waits with arrived. arrived polls the server and keeps only bodies carrying the test's
 * channel id, so tests can share receiver names. The static helpers are also imported by
 * ModelHandlersTest. A setting changed on a shared bean is put back in a finally block before the
 * test goes on.
 */
package com.valdanix.ai.mts.handler;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.dto.handler.output.ObjectPositionImageOutput;
import com.valdanix.ai.mts.AbstractMtsTest;
import com.valdanix.ai.mts.config.TrainHandlerConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Model handlers and their outputs: publish, training, realtime and manual-review publish of classify;
 * objectDetection handing its filtered detections to objectLocationReset. Frames are 160x128, so a
 * cell of the prediction stand-in's 16x16 grid is 10x8 pixels.
 */
class ModelHandlerOutputsTest extends AbstractMtsTest {

    /**
     * Static and without a root URI, so every call spells out the full STANDIN address, and the
     * static helper arrived can use it too.
     */
    private static final TestRestTemplate REST = new TestRestTemplate();

    /**
     * A bean of the shared context: whatever a test sets here is seen by later tests until it is
     * put back.
     */
    @Autowired
    private TrainHandlerConfig trainConfig;

    @Test
    void classifyPublishesFilteredLabelsToAllOutputs() throws Exception {
        // Serves both as the training topic set below and as the topic read back after the feed.
        String topic = "AI_TRAIN_H10";
        // bright frame: of helmet's labels [no_helmet, helmet] the stand-in rates helmet 0.7, no_helmet 0.01
        JSONObject publishFilter = filter("helmet", 0.5, 1);
        // Only the publish filter's entry carries pushCode and pushBoard, so the realtime detail
        // checked later must show P-helmet from here.
        publishFilter.getJSONArray("configList").getJSONObject(0).fluentPut("pushCode", "P-helmet").fluentPut("pushBoard", true);
        // The process and artificial filters pass helmet at 0.7, inside 0.5..1; enableKafka adds
        // the AI_HANDLER_RESULT message checked beside the HTTP one.
        JSONObject config = new JSONObject().fluentPut("processFilterConfig", filter("helmet", 0.5, 1))
                .fluentPut("publishFilterConfig", publishFilter)
                .fluentPut("publishConfig", http("h10-classify").fluentPut("enableKafka", true))
                .fluentPut("artificialFilterConfig", filter("helmet", 0.5, 1))
                .fluentPut("artificialPublishConfig", http("h10-unused")); // only gates; batches go to handler.artificial.batchUrl
        VedioConfigDto channel = channelWithTree("stream", "pc-helmet", node("classify", null, config));
        String ch = channel.getVideoChannelId();
        // training is off in the settings; turned on here, in the context the other tests share
        Boolean alwaysPublish = trainConfig.getAlwaysPublish();
        String trainTopic = trainConfig.getTopic();
        trainConfig.setAlwaysPublish(true);
        trainConfig.setTopic(topic);
        try {
            // A uniform frame at grey level 230 with no rectangles.
            feed(channel, frame(230), null);

            // When nothing arrives within 20 seconds, arrived returns an empty list and get(0)
            // fails the test with an exception.
            JSONObject published = arrived("h10-classify", ch, 1, 20).get(0);
            assertThat(published.getString("msgCode")).isEqualTo("Classify");
            assertThat(published.getString("fileId")).isNotBlank();
            // no_helmet, rated 0.01, lies below the filter's 0.5, so only helmet is published.
            assertThat(labels(published)).containsExactly("helmet");
            assertThat(published.getJSONObject("data").getJSONArray("resultList").getJSONObject(0).getDoubleValue("confidence"))
                    .isCloseTo(0.7, within(0.05));
            assertThat(JSON.parseObject(consume("AI_HANDLER_RESULT", ch, 20).get(0)).getString("msgCode")).isEqualTo("Classify");

            JSONObject realtime = arrived("realtime", ch, 1, 20).get(0);
            assertThat(realtime.getString("handlerTypeCode")).isEqualTo("classify");
            JSONObject detail = realtime.getJSONArray("detailList").getJSONObject(0);
            assertThat(detail.getString("pushCode")).isEqualTo("P-helmet");
            assertThat(detail.getString("imageLabel")).isEqualTo("helmet");

            JSONObject training = arrived("train", ch, 1, 20).get(0);
            assertThat(training.getString("image")).isNotBlank();
            assertThat(labels(training)).containsExactly("helmet");
            // The same labels must also come back from the Kafka topic set above, not only from
            // the train receiver.
            assertThat(labels(JSON.parseObject(consume(topic, ch, 20).get(0)))).containsExactly("helmet");
        } finally {
            // Restored before the long wait below, so the shared context has its own settings back
            // as soon as the fast assertions end.
            trainConfig.setAlwaysPublish(alwaysPublish);
            trainConfig.setTopic(trainTopic);
        }
        // the batch goes out when the scheduler's queue drain ends (at most a minute)
        JSONObject review = arrived("artificial", ch, 1, 75).get(0);
        assertThat(review.getString("msgCode")).isEqualTo("Classify");
        // The review batch keeps both labels, no_helmet at 0.01 included, unlike the filtered
        // publish above.
        assertThat(labels(review)).containsExactlyInAnyOrder("helmet", "no_helmet");
        // The review's fileId must name a file the STANDIN server serves with a 2xx status.
        assertThat(REST.getForEntity(STANDIN + "/file/download/" + review.getString("fileId"), byte[].class)
                .getStatusCode().is2xxSuccessful()).isTrue();
    }

    @Test
    void objectDetectionHandsMatchedDetectionsToLocationReset() throws Exception {
        JSONObject detection = new JSONObject().fluentPut("processFilterConfig", filter("person", 0.5, 1))
                .fluentPut("publishFilterConfig", filter("person", 0.5, 1))
                .fluentPut("publishConfig", http("h10-detection"));
        // The person box is 40x32 pixels: height over width is 0.8, which meets GTE 0.5, and both
        // sides lie within 10..100.
        JSONObject reset = JSON.parseObject("{\"predictResultCode\":\"person\",\"resizeConfig\":{\"left\":10,\"top\":10,"
                + "\"right\":10,\"bottom\":10},\"boxRestrict\":{\"ratio\":{\"operator\":\"GTE\",\"threshold\":0.5},"
                + "\"height\":{\"lowValue\":10,\"highValue\":100},\"width\":{\"lowValue\":10,\"highValue\":100}}}")
                .fluentPut("publishFilterConfig", filter("person", 0.5, 1)).fluentPut("publishConfig", http("h10-reset"));
        Handler root = node("objectDetection", null, detection);
        // The reset node is the child of the detection root, so it is handed the root's
        // detections.
        VedioConfigDto channel = channelWithTree("stream", "pc-person", root, node("objectLocationReset", root, reset));

        // grey frame, a white object (person) at cells 2..5 and a black one (no_person) at cells 10..13 / 8..11
        feed(channel, frame(128, new int[]{20, 16, 40, 32, 255}, new int[]{100, 64, 40, 32, 0}), null);

        JSONObject published = arrived("h10-detection", channel.getVideoChannelId(), 1, 20).get(0);
        assertThat(published.getString("msgCode")).isEqualTo("Detection");
        // The black object is rated no_person and drops out of the person filter.
        assertThat(labels(published)).containsExactly("person");
        List<JSONObject> resets = arrived("h10-reset", channel.getVideoChannelId(), 1, 20);
        // After a further second the reset receiver still holds one body, so only the person
        // detection was handed on, not the no_person one.
        Thread.sleep(1000);
        assertThat(arrived("h10-reset", channel.getVideoChannelId(), 1, 1)).hasSize(1);
        JSONObject data = resets.get(0).getJSONObject("data");
        assertThat(data.getString("label")).isEqualTo("person");
        // box (0.125, 0.125, 0.25, 0.25) grown by 10 % of its size on each side
        JSONObject box = data.getJSONObject("box");
        // left 0.125 - 0.1 * 0.25 = 0.1, top likewise; width 0.25 + 2 * 0.025 = 0.3, height
        // likewise.
        assertThat(new double[]{box.getDoubleValue("left"), box.getDoubleValue("top"), box.getDoubleValue("width"),
                box.getDoubleValue("height")}).containsExactly(new double[]{0.1, 0.1, 0.3, 0.3}, within(0.002));
    }

    @Test
    void objectLocationResetComparesTheRatioInPixels() throws Exception {
        // The same restrictions as above but with ratio LT 0.9, which holds for the ratio in
        // pixels (0.8) and not for the ratio in frame fractions (1).
        Handler node = node("objectLocationReset", null, JSON.parseObject("{\"predictResultCode\":\"person\","
                + "\"resizeConfig\":{\"left\":10,\"top\":10,\"right\":10,\"bottom\":10},\"boxRestrict\":{\"ratio\":"
                + "{\"operator\":\"LT\",\"threshold\":0.9},\"height\":{\"lowValue\":10,\"highValue\":100},"
                + "\"width\":{\"lowValue\":10,\"highValue\":100}}}"));
        channelWithTree("stream", "pc-person", node);
        // The node's HandlerDto, with its config, is read by the node's id from the static handler
        // instance cache once the tree is set up.
        HandlerDto dto = AbstractHandler.handlerInstanceCache.getById(node.getId());
        ObjectPositionImageOutput input = new ObjectPositionImageOutput();
        input.setImage(frame(128));
        input.setLabel("person");
        input.setConfidence(0.9f);
        // 40x32 pixels of the 160x128 frame: height / width 0.8, though 1 in fractions of the frame
        input.setBox(new Box(0.125f, 0.125f, 0.25f, 0.25f));

        // Called directly, without a feed; handle writes the resized box back into the input it is
        // given, which the assertion reads.
        new ObjectLocationResetHandler(dto, input, dto.getConfigJson(), handlerScheduler).handle(input);

        // 0.3 = 0.25 * 1.2 shows the box passed the LT 0.9 restriction and was resized.
        assertThat(input.getBox().getWidth()).isCloseTo(0.3f, within(0.002f));
    }

    // ---------------------------------------------------------------- shared with ModelHandlersTest

    /** A 160x128 frame of the grey level, with filled rectangles {x, y, w, h, grey} in pixels. */
    static BufferedImage frame(int grey, int[]... rects) {
        // 160x128 is the size all the handler tests assume in their pixel-to-fraction arithmetic.
        BufferedImage image = new BufferedImage(160, 128, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(grey, grey, grey));
        g.fillRect(0, 0, 160, 128);
        // Rectangles are painted in order, so a later one covers an earlier one; RING in
        // ModelHandlersTest cuts its hole that way.
        for (int[] r : rects) {
            g.setColor(new Color(r[4], r[4], r[4]));
            g.fillRect(r[0], r[1], r[2], r[3]);
        }
        g.dispose();
        return image;
    }

    /** PredictFilterConfig JSON: one label's range, OR. */
    static JSONObject filter(String code, double low, double high) {
        // andAll false joins entries by OR; with its one entry the filter keeps that code's scores
        // within low..high.
        return new JSONObject().fluentPut("andAll", false).fluentPut("configList",
                new JSONArray().fluentAdd(new JSONObject().fluentPut("code", code).fluentPut("lowValue", low).fluentPut("highValue", high)));
    }

    /** PublishConfig JSON: HTTP to the stand-in's receiver of that name. */
    static JSONObject http(String receiverName) {
        // receiver comes from the base class and gives the STANDIN URL for that name.
        return new JSONObject().fluentPut("enableHttp", true).fluentPut("httpUrlList", List.of(receiver(receiverName)));
    }

    /** The labels of a published dto's data.resultList. */
    static List<String> labels(JSONObject dto) {
        List<String> labels = new ArrayList<>();
        // Keeps resultList order, so containsExactly on the result checks the order too.
        dto.getJSONObject("data").getJSONArray("resultList").forEach(o -> labels.add(((JSONObject) o).getString("label")));
        return labels;
    }

    /**
     * The bodies (or elements of list bodies) a receiver kept for the channel, waiting up to the given
     * seconds for at least min of them.
     */
    static List<JSONObject> arrived(String receiverName, String channelId, int min, int seconds) throws InterruptedException {
        List<JSONObject> found = new ArrayList<>();
        // Polls every 200 ms, five times a second: 20 seconds gives up to 100 reads; when min is
        // never reached the last read is returned, possibly empty.
        for (int i = 0; i < seconds * 5; i++) {
            // Each read returns everything the receiver holds, so the list is rebuilt rather than
            // added to.
            found.clear();
            for (Object entry : JSON.parseArray(REST.getForObject(STANDIN + "/receive/" + receiverName, String.class))) {
                Object body = ((JSONObject) entry).get("body");
                // A body may be a list, as batched outputs are, or a single object; both are
                // walked element by element.
                for (Object one : body instanceof JSONArray ? (JSONArray) body : List.of(body)) {
                    // The channel id keeps other tests' bodies on the same receiver out.
                    if (one instanceof JSONObject && channelId.equals(((JSONObject) one).getString("channelId"))) {
                        found.add((JSONObject) one);
                    }
                }
            }
            if (found.size() >= min) {
                break;
            }
            Thread.sleep(200);
        }
        return found;
    }
}
