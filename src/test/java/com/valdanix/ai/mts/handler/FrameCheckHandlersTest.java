package com.valdanix.ai.mts.handler;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.dto.handler.input.ErrorImageInput;
import com.valdanix.ai.mts.AbstractMtsTest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The handlers that watch the frames of a channel (earlyWarning, same, move): what they publish,
 * and whether the frame goes on to a grayscale child publishing to a receiver of its own.
 * Channels of capture type file: their own pool, which drops no frame while started channels fill the other.
 */
class FrameCheckHandlersTest extends AbstractMtsTest {

    private static final String SCREEN = "{\"totalCnt\":1,\"matchedCnt\":1,\"threshold\":90}";

    static BufferedImage frame(Color color) {
        return ImageHandlersTest.frame(color, color, 0, 0, 0, 0);
    }

    static Handler child(Handler parent, String receiver) {
        return node("grayscale", parent, "{\"grayscaleType\":\"WEIGHTED_AVERAGE\"," + ImageHandlersTest.publishTo(receiver));
    }

    /** Waits (up to 20 s) until the receiver has kept the given count of results; answers their msgCode:data. */
    List<String> results(String receiver, int count) throws InterruptedException {
        JSONArray arrived = JSON.parseArray(rest.getForObject(receiver(receiver), String.class));
        for (int i = 0; i < 100 && arrived.size() < count; i++) {
            Thread.sleep(200);
            arrived = JSON.parseArray(rest.getForObject(receiver(receiver), String.class));
        }
        return arrived.stream().map(a -> JSON.parseObject(JSON.toJSONString(a)).getJSONObject("body"))
                .map(body -> body.getString("msgCode") + ":" + (body.get("data") instanceof String ? body.get("data") : ""))
                .collect(Collectors.toList());
    }

    @Test
    void earlyWarningPublishesAndStopsAChannelWithoutFrames() throws Exception {
        String name = "noframe-" + System.nanoTime();
        Handler warning = node("earlyWarning", null, "{\"errorConfigMap\":{\"CAPTURE_ERR\":{\"threshold\":1},"
                + "\"BLACK_SCREEN\":" + SCREEN + "}," + ImageHandlersTest.publishTo(name));
        VedioConfigDto config = channelWithTree("file", null, warning);

        feed(config, null, "GRAB_NO_FRAME");
        assertThat(results(name, 1)).containsExactly("EarlyWarning:GRAB_NO_FRAME");

        // the same input straight to the node: it stops the tree, the missing image is not read
        HandlerDto dto = AbstractHandler.handlerInstanceCache.getById(warning.getId());
        ErrorImageInput input = new ErrorImageInput();
        input.setErrorCode("GRAB_NO_FRAME");
        assertThat(new EarlyWarningHandler(dto, input, dto.getConfigJson(), handlerScheduler).handle(input).getTerminate()).isTrue();
    }

    @Test
    void earlyWarningStopsBlackAndWhiteFrames() throws Exception {
        String name = "screen-" + System.nanoTime();
        Handler warning = node("earlyWarning", null, "{\"errorConfigMap\":{\"BLACK_SCREEN\":" + SCREEN
                + ",\"WHITE_SCREEN\":" + SCREEN + "}," + ImageHandlersTest.publishTo(name));
        VedioConfigDto config = channelWithTree("file", null, warning, child(warning, name + "-child"));

        feed(config, frame(Color.BLACK), null);
        assertThat(results(name, 1)).hasSize(1);
        feed(config, frame(Color.WHITE), null);
        assertThat(results(name, 2)).containsExactly("EarlyWarning:BLACK_SCREEN", "EarlyWarning:WHITE_SCREEN");
        assertThat(results(name + "-child", 0)).isEmpty();
        feed(config, frame(Color.GRAY), null);

        // the grey frame goes on to the child, unreported
        assertThat(results(name + "-child", 1)).containsExactly("Quality:");
        assertThat(results(name, 0)).hasSize(2);
    }

    @Test
    void earlyWarningTakesALargerScreenWindow() throws Exception {
        String larger = "{\"totalCnt\":3,\"matchedCnt\":1,\"threshold\":90}";
        Handler warning = node("earlyWarning", null, "{\"errorConfigMap\":{\"BLACK_SCREEN\":" + SCREEN
                + ",\"WHITE_SCREEN\":" + SCREEN + "}}");
        channelWithTree("file", null, warning);
        HandlerDto dto = AbstractHandler.handlerInstanceCache.getById(warning.getId());
        ErrorImageInput input = new ErrorImageInput();
        input.setImage(frame(Color.BLACK));
        assertThat(new EarlyWarningHandler(dto, input, dto.getConfigJson(), handlerScheduler).handle(input).getTerminate()).isTrue();

        // both windows raised to 3 frames while the channel's windows of 1 are kept
        input.setImage(frame(Color.WHITE));
        String config = "{\"errorConfigMap\":{\"BLACK_SCREEN\":" + larger + ",\"WHITE_SCREEN\":" + larger + "}}";
        assertThat(new EarlyWarningHandler(dto, input, config, handlerScheduler).handle(input).getTerminate()).isTrue();
    }

    @Test
    void samePublishesAndStopsAFrameLikeTheLastDifferentOne() throws Exception {
        String name = "same-" + System.nanoTime();
        Handler same = node("same", null, "{\"threshold\":5," + ImageHandlersTest.publishTo(name));
        VedioConfigDto config = channelWithTree("file", null, same, child(same, name + "-child"));

        feed(config, frame(Color.BLACK), null);
        assertThat(results(name + "-child", 1)).hasSize(1);
        feed(config, frame(Color.BLACK), null);
        assertThat(results(name, 1)).containsExactly("Same:");
        assertThat(results(name + "-child", 0)).hasSize(1);
        feed(config, frame(Color.WHITE), null);

        assertThat(results(name + "-child", 2)).hasSize(2);
        assertThat(results(name, 0)).hasSize(1);
    }

    @Test
    void movePublishesWhenMotionTurnsToStillnessAndBack() throws Exception {
        String name = "move-" + System.nanoTime();
        String item = "{\"threshold\":10,\"comparedIndex\":0,\"comparedCnt\":1,\"matchedComparedCnt\":1}";
        Handler move = node("move", null, "{\"moveConfig\":" + item + ",\"staticConfig\":" + item + ","
                + ImageHandlersTest.publishTo(name));
        VedioConfigDto config = channelWithTree("file", null, move, child(move, name + "-child"));

        // each frame is fed once the one before has gone through (its child has published)
        Color[] frames = {Color.BLACK, Color.WHITE, Color.WHITE, Color.BLACK};
        for (int i = 0; i < frames.length; i++) {
            feed(config, frame(frames[i]), null);
            assertThat(results(name + "-child", i + 1)).hasSize(i + 1);
        }

        // the first result (motion) is only kept; stillness, then motion again, are published
        assertThat(results(name, 2)).containsExactly("Move:static", "Move:move");
    }
}
