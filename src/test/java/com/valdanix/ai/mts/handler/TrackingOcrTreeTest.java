package com.valdanix.ai.mts.handler;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.AbstractMtsTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * objectTracking as root, and objectDetection handing each detection to ocrDetection.
 */
class TrackingOcrTreeTest extends AbstractMtsTest {

    private static final JSONObject SQUARE = JSON.parseObject("{\"left\":0.25,\"top\":0.25,\"width\":0.25,\"height\":0.25}");

    /** Process and publish filters that keep the label at any score, and the publish address. */
    private static String detection(String label, String receiver) {
        String filter = "{\"andAll\":true,\"configList\":[{\"code\":\"" + label + "\",\"lowValue\":0,\"highValue\":1}]}";
        return "{\"processFilterConfig\":" + filter + ",\"publishFilterConfig\":" + filter
                + ",\"publishConfig\":{\"enableHttp\":true,\"httpUrlList\":[\"" + receiver(receiver) + "\"]}}";
    }

    /** A 64x64 black frame with a 16x16 square of the colour at (16, 16). */
    private static BufferedImage frame(Color color) {
        BufferedImage frame = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = frame.createGraphics();
        g.setColor(color);
        g.fillRect(16, 16, 16, 16);
        g.dispose();
        return frame;
    }

    /** The first result of the one Detection the receiver got. */
    private JSONObject detected(String receiver) throws InterruptedException {
        JSONArray arrived = received(receiver, 20);
        assertThat(arrived).hasSize(1);
        JSONObject body = arrived.getJSONObject(0).getJSONObject("body");
        assertThat(body.getString("msgCode")).isEqualTo("Detection");
        assertThat(body.getString("fileId")).isNotBlank();
        return body.getJSONObject("data").getJSONArray("resultList").getJSONObject(0);
    }

    @Test
    void objectTrackingPublishesTheTrackedObject() throws Exception {
        String name = "tracking-" + System.nanoTime();
        VedioConfigDto channel = channelWithTree("stream", "pc-person", node("objectTracking", null, detection("person", name)));

        feed(channel, frame(Color.WHITE), null);

        JSONObject result = detected(name);
        assertThat(result.getString("label")).isEqualTo("person");
        assertThat(result.getJSONObject("box")).isEqualTo(SQUARE);
    }

    @Test
    void ocrDetectionTakesLabelAndConfidenceOfTheUpstreamDetection() throws Exception {
        String name = "ocr-" + System.nanoTime();
        Handler detection = node("objectDetection", null, detection("truck", name + "-detection"));
        Handler ocr = node("ocrDetection", detection, "{\"publishConfig\":{\"enableHttp\":true,\"httpUrlList\":[\""
                + receiver(name) + "\"]}}");
        VedioConfigDto channel = channelWithTree("stream", "pc-plate", detection, ocr);
        // the plate reader has a picture class of its own (its own label would be plate_number)
        ocr.setPictureClassId("pc-plate-number");
        handlerRepository.save(ocr);
        mtsSync.doJob();

        feed(channel, frame(new Color(200, 220, 240)), null);

        JSONObject upstream = detected(name + "-detection");
        assertThat(upstream.getString("label")).isEqualTo("truck");
        JSONObject plate = detected(name);
        assertThat(plate.getString("carNumber")).matches("A\\d{5}");
        assertThat(plate.getString("label")).isEqualTo("truck");
        assertThat(plate.getFloat("score")).isEqualTo(upstream.getFloat("score"));
        // the plate is placed at the upstream detection's box in the frame
        assertThat(plate.getJSONObject("box")).isEqualTo(SQUARE);
    }
}
