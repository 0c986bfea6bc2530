/*
 * Watches each channel for stream faults, namely frame read errors and black or white screens, and
 * stops downstream processing when one is found. `handle` parses the config into the `config`
 * field, runs `frameReadError` on the input's error code, then runs `blackWhiteError` when an
 * image is present; a true result from either sets terminate. Per-channel state lives in three
 * static caches keyed by channel id, so counts carry over between frames even though a new handler
 * is built for each input. Alerts are published with the error code or screen type as payload once
 * configured limits are reached.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.EarlyWarningConfig;
import com.valdanix.ai.commons.dto.handler.input.ErrorImageInput;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.commons.dto.handler.output.Output;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.handler.cache.BlackScreenCache;
import com.valdanix.ai.mts.handler.cache.FrameReadErrorCache;
import com.valdanix.ai.mts.handler.cache.WhiteScreenCache;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class EarlyWarningHandler extends AbstractHandler<ErrorImageInput, Output> {
    private EarlyWarningConfig config;

    public static FrameReadErrorCache frameReadErrorCache = SpringContextHolder.getBean(FrameReadErrorCache.class);
    public static BlackScreenCache blackScreenCache = SpringContextHolder.getBean(BlackScreenCache.class);
    public static WhiteScreenCache whiteScreenCache = SpringContextHolder.getBean(WhiteScreenCache.class);

    public EarlyWarningHandler(HandlerDto node, ErrorImageInput in, String config, HandlerScheduler handlerScheduler) {
        super(node, in, config, handlerScheduler);
    }

    @Override
    public Output handle(ErrorImageInput in) {
        ImageOutput output = new ImageOutput();
        copyImageInfo(in, output);
        // Stored in a field because `frameReadError`, `blackWhiteError` and `publish` read it, so
        // they may only run after this assignment.
        config = JSON.parseObject(super.config, EarlyWarningConfig.class);
        if (config == null) {
            logger.error("no config");
            return output;
        }

        // 拉流异常
        boolean error = frameReadError(in.getErrorCode());

        // 黑屏白屏 (取不到帧时没有图像)
        error |= in.getImage() != null && blackWhiteError(in.getImage());

        logger.debug("##### error[{}]", error);
        if (error) {
            // 异常后直接不处理
            output.setTerminate(true);
        }
        return output;
    }

    /**
     * Returns null when the map is null, the entry is absent, or all three of its settings are
     * null; an item with only some settings set is still returned.
     */
    private EarlyWarningConfig.EarlyWarningConfigItem getConfigItem(Map<EarlyWarningConfig.ErrorEnum, EarlyWarningConfig.EarlyWarningConfigItem> errorConfigMap, EarlyWarningConfig.ErrorEnum errorEnum) {
        if (errorConfigMap == null) {
            return null;
        }
        EarlyWarningConfig.EarlyWarningConfigItem configItem = errorConfigMap.get(errorEnum);
        if (configItem == null || (configItem.getTotalCnt() == null && configItem.getMatchedCnt() == null && configItem.getThreshold() == null)) {
            return null;
        }
        return configItem;
    }

    /**
     * 拉流异常处理
     *
     * @param errorCode
     * @return
     */
    private boolean frameReadError(String errorCode) {
        // A non-blank code bumps the channel's run of consecutive failures, and a blank code
        // removes the entry, which resets the run. With threshold 3, the third failure in a row
        // publishes, and so does every failure after it until a good frame arrives.
        boolean error = StringUtils.isNotBlank(errorCode);
        // With no error config, no counting or publishing happens; only the raw error flag is
        // returned.
        if (MapUtils.isEmpty(config.getErrorConfigMap())) {
            logger.warn("no config");
            return error;
        }
        String key = getReadErrorKey();
        if (!error) {
            frameReadErrorCache.remove(key);
        } else {
            Integer count = frameReadErrorCache.get(key);
            count = count == null ? 0 : count;
            frameReadErrorCache.put(key, ++count);
            EarlyWarningConfig.EarlyWarningConfigItem configItem = getConfigItem(config.getErrorConfigMap(), EarlyWarningConfig.ErrorEnum.CAPTURE_ERR);
            if (configItem != null && count >= configItem.getThreshold()) {
                publish(errorCode);
            }
        }
        return error;
    }

    private String getReadErrorKey() {
        return getChannelId();
    }

    /**
     * 黑屏白屏异常处理
     *
     * @param image
     * @return
     */
    private boolean blackWhiteError(BufferedImage image) {
        if (MapUtils.isEmpty(config.getErrorConfigMap())) {
            logger.warn("blackWhiteError, no config");
            return false;
        }
        EarlyWarningConfig.EarlyWarningConfigItem blackCfg = getConfigItem(config.getErrorConfigMap(), EarlyWarningConfig.ErrorEnum.BLACK_SCREEN);
        EarlyWarningConfig.EarlyWarningConfigItem whiteCfg = getConfigItem(config.getErrorConfigMap(), EarlyWarningConfig.ErrorEnum.WHITE_SCREEN);
        if (blackCfg == null && whiteCfg == null) {
            return false;
        }

        boolean error = false;
        String channelId = getChannelId();
        // Pixel total for the percentage threshold below, e.g. 100×100 gives 10000.
        int totalPixelCnt = image.getHeight() * image.getWidth();
        int[] blackWhiteCnt = getBlackWhiteCnt(image);
        int blackCnt = blackWhiteCnt[0];
        int whiteCnt = blackWhiteCnt[1];

        if (blackCfg != null) {
            BlackScreenCache.Data data = blackScreenCache.get(channelId);
            // The window is a ring of `totalCnt` booleans per channel, one per recent frame,
            // marking whether that frame was black.
            if (data == null || data.getArr().length != blackCfg.getTotalCnt()) {
                data = new BlackScreenCache.Data();
                // The window starts anew when totalCnt changes.
                data.setArr(new boolean[blackCfg.getTotalCnt()]);
                blackScreenCache.put(channelId, data);
            }
            data.setTotal(data.getTotal() + 1);
            Boolean currResult = null;
            // The threshold is a percentage of all pixels. For example, threshold 90 on a 100×100
            // image needs at least 9000 black pixels.
            if (blackCnt >= blackCfg.getThreshold() * CommonConstants.ONEPERCENT * totalPixelCnt) {
                currResult = true;
            } else {
                currResult = false;
            }
            // `total` counts frames seen, so with totalCnt 5, frames 1–5 fill slots 0–4 and frame
            // 6 overwrites slot 0.
            Long index = (data.getTotal() - 1) % (blackCfg.getTotalCnt());
            data.getArr()[index.intValue()] = currResult;
            // Fires when at least `matchedCnt` of the last `totalCnt` frames were black, e.g. 3 of
            // 5, and publishes again on every frame while that holds.
            if (getTrueCnt(data.getArr()) >= blackCfg.getMatchedCnt().intValue()) {
                error = true;
                publish(EarlyWarningConfig.ErrorEnum.BLACK_SCREEN.name());
            }
        }
        // Same sliding-window logic for white screens with its own cache, so both alerts can fire
        // on one frame.
        if (whiteCfg != null) {
            WhiteScreenCache.Data data = whiteScreenCache.get(channelId);
            if (data == null || data.getArr().length != whiteCfg.getTotalCnt()) {
                data = new WhiteScreenCache.Data();
                data.setArr(new boolean[whiteCfg.getTotalCnt()]);
                whiteScreenCache.put(channelId, data);
            }
            data.setTotal(data.getTotal() + 1);
            Boolean currResult = null;
            // Same percentage rule as for black, applied to the white pixel count.
            if (whiteCnt >= whiteCfg.getThreshold() * CommonConstants.ONEPERCENT * totalPixelCnt) {
                currResult = true;
            } else {
                currResult = false;
            }

            Long index = (data.getTotal() - 1) % (whiteCfg.getTotalCnt());
            data.getArr()[index.intValue()] = currResult;
            if (getTrueCnt(data.getArr()) >= whiteCfg.getMatchedCnt().intValue()) {
                error = true;
                publish(EarlyWarningConfig.ErrorEnum.WHITE_SCREEN.name());
            }
        }

        return error;
    }

    /**
     * Index 0 holds the black pixel count and index 1 the white, as read by `blackWhiteError`.
     */
    private int[] getBlackWhiteCnt(BufferedImage image) {
        return ImageUtil.getBlackWhiteCnt(image);
    }

    /**
     * Slots not yet written are false, so a fresh window cannot reach `matchedCnt` before enough
     * frames arrive.
     */
    private int getTrueCnt(boolean[] arr) {
        int trueCnt = 0;
        for (boolean b : arr) {
            if (b) {
                trueCnt++;
            }
        }
        return trueCnt;
    }

    /**
     * Uses the parsed `config` field, so it is only valid after `handle` has set it.
     */
    private void publish(String errorCode) {
        publish(HandlerResultCodeEnum.EarlyWarning, errorCode, config.getPublishConfig());
    }
}
