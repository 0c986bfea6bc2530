/*
 * Sends one frame through a stream channel whose single grayscale node publishes over HTTP and
 * Kafka. It checks that the HTTP receiver gets exactly one Quality body for this channel with a
 * file id, and that one message for the channel appears on the AI_HANDLER_RESULT topic.
 */
package com.valdanix.ai.mts.handler;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.AbstractMtsTest;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class GrayscaleHandlerTest extends AbstractMtsTest {

    @Test
    void grayscaleResultIsPublished() throws Exception {
        String receiver = "gray-" + System.nanoTime();
        // HTTP and Kafka are both enabled, so the same result is checked on both paths below.
        VedioConfigDto config = channelWithTree("stream", null, node("grayscale", null,
                "{\"grayscaleType\":\"WEIGHTED_AVERAGE\",\"publishConfig\":{\"enableHttp\":true,\"enableKafka\":true,"
                        + "\"httpUrlList\":[\"" + receiver(receiver) + "\"]}}"));
        // A 64x48 frame, red on the left half and black on the right.
        BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = frame.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 32, 48);
        g.dispose();

        feed(config, frame, null);

        JSONArray arrived = received(receiver, 20);
        assertThat(arrived).hasSize(1);
        JSONObject result = arrived.getJSONObject(0).getJSONObject("body");
        assertThat(result.getString("channelId")).isEqualTo(config.getVideoChannelId());
        assertThat(result.getString("msgCode")).isEqualTo("Quality");
        assertThat(result.getString("fileId")).isNotBlank();
        // The Kafka side is read per channel id and must also hold exactly one result.
        assertThat(consume("AI_HANDLER_RESULT", config.getVideoChannelId(), 20)).hasSize(1);
    }
}
