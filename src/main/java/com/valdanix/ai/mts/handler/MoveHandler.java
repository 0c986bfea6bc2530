/*
 * Decides per channel whether the scene is moving or standing still by comparing each new frame
 * with an earlier one, and publishes when that state changes. Move and static checks each keep a
 * window in their own cache, keyed by channel id, holding recent frames, recent per-frame results
 * and a count of true results. When that count reaches matchedComparedCnt, publish records the
 * state in MoveResultCache and sends it only when it differs from the one recorded before. All
 * three caches are static, so every handler instance shares them.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.MoveConfig;
import com.valdanix.ai.commons.dto.handler.config.PublishConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.handler.cache.MoveCache;
import com.valdanix.ai.mts.handler.cache.MoveCacheItem;
import com.valdanix.ai.mts.handler.cache.MoveResultCache;
import com.valdanix.ai.mts.handler.cache.StaticCache;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageDiffUtil;

import java.awt.image.BufferedImage;

/**
 * 先判断图像是否有运动物体，再判断有没有静止物体
 */
public class MoveHandler extends AbstractHandler<ImageInput, ImageOutput> {


	 /**
	  * Fetched from the Spring context once at class initialisation; entries for different
	  * channels are kept apart by the channel id key.
	  */
	 public static MoveCache moveCache =SpringContextHolder.getBean(MoveCache.class);	
	 public static StaticCache staticCache =SpringContextHolder.getBean(StaticCache.class);	
	 public static MoveResultCache moveResultCache =SpringContextHolder.getBean(MoveResultCache.class);	

	

    public MoveHandler(HandlerDto node, ImageInput in, String config, HandlerScheduler handlerScheduler) {
        super(node, in, config, handlerScheduler);
    }

    @Override
    public ImageOutput handle(ImageInput in) {
        String channelId = getChannelId();

        ImageOutput output = new ImageOutput();
        copyImageInfo(in, output);

        MoveConfig config = JSON.parseObject(this.config, MoveConfig.class);
        if (config == null
                || (config.getMoveConfig() == null && config.getStaticConfig() == null)) {
            logger.error("channelId[{}]. handle, no config", channelId);

            return output;
        }

        // Both checks run on each frame and each skips itself when its own section is invalid;
        // their results leave by publishing, not through the returned output.
        handleMove(channelId, config.getPublishConfig(), in.getImage(), config.getMoveConfig());
        handleStatic(channelId, config.getPublishConfig(), in.getImage(), config.getStaticConfig());

        return output;
    }

    private void handleMove(String channelId, PublishConfig publishConfig, BufferedImage image, MoveConfig.ConfigItem config) {
        if (!isValidConfig(config)) {
            logger.error("channelId[{}]. handleMove, not valid config", channelId);
            return;
        }

        String cacheKey = channelId;

        MoveCacheItem cache = moveCache.get(cacheKey);
        if (cache == null) {
            logger.info("channelId[{}]. handleMove, no move cache", channelId);

            // The first frame creates a window of comparedIndex + 1 frames and comparedCnt
            // results, then returns, since there is nothing to compare it with yet.
            cache = new MoveCacheItem(config.getComparedIndex()+1, config.getComparedCnt(), 0);
            cache.addFrame(image);
            moveCache.put(cacheKey, cache);

            return;
        }

        handle(channelId, true, publishConfig, config, image, cache);
    }

    private void handleStatic(String channelId, PublishConfig publishConfig, BufferedImage image, MoveConfig.ConfigItem config) {
        if (!isValidConfig(config)) {
            logger.error("channelId[{}]. handleStatic, not valid config", channelId);
            return;
        }

        String cacheKey = getChannelId();

        MoveCacheItem cache = staticCache.get(cacheKey);
        if (cache == null) {
            logger.info("channelId[{}]. handleStatic, no static cache", channelId);

            cache = new MoveCacheItem(config.getComparedIndex()+1, config.getComparedCnt(), 0);
            cache.addFrame(image);
            staticCache.put(cacheKey, cache);

            return;
        }

        handle(channelId, false, publishConfig, config, image, cache);
    }

    private boolean isValidConfig(MoveConfig.ConfigItem config) {
        if (config == null
                || config.getThreshold() == null
                || config.getComparedIndex() == null
                || config.getComparedCnt() == null
                || config.getMatchedComparedCnt() == null) {

            return false;
        }

        return true;
    }

    private void handle(String channelId, boolean isMove, PublishConfig publishConfig, MoveConfig.ConfigItem config, BufferedImage image, MoveCacheItem cache) {
        String scene = channelId + ":" + (isMove ? "运动" : "静止");

        // Until the frame window is full, frames are only collected and no result is recorded.
        if (!cache.getFrameQueueFull()) {
            cache.addFrame(image);
            logger.debug("{}. queue is not full, added new frame", scene);

            return;
        }

        // The frame taken from the cache is the comparison base and the new frame is added after
        // it, so the current image is compared with an earlier one, never with itself.
        BufferedImage comparedImage = cache.getFrame();
        cache.addFrame(image);
        logger.debug("{}. queue is full, replaced with a new frame", scene);

        long beginTime = System.currentTimeMillis();
        double similarity = ImageDiffUtil.compareImagesNew(comparedImage, image);
        // Threshold is a percentage of allowed difference: a threshold of 5 gives a similarity
        // threshold of 0.95.
        double similarityThreshold = 1.0 - config.getThreshold() * CommonConstants.ONEPERCENT;
        // A similarity exactly equal to the threshold counts as neither moving nor static.
        boolean result = getResult(isMove, similarityThreshold, similarity);
        logger.debug(">>>>> {}, {}. similarity[{}] similarityThreshold[{}] cost[{}]"
                , scene, result==true?"是":"否", similarity, similarityThreshold, System.currentTimeMillis()-beginTime);

        // trueResultCnt is a running count of true results in the window: while filling it only
        // rises on true; once full, the leaving head result and the entering one adjust it, e.g.
        // true out and false in lowers it by one, and equal values leave it as is.
        if (!cache.getResultQueueFull()) {
            cache.addResult(result);
            if (result) {
                cache.setTrueResultCnt(cache.getTrueResultCnt() + 1);
            }

            logger.debug("{}. result queue not full, added result[{}]. true count[{}]", scene, result, cache.getTrueResultCnt());
        } else {
            Boolean headResult = cache.getResult();
            cache.addResult(result);

            if (headResult && !result) {
                cache.setTrueResultCnt(cache.getTrueResultCnt() - 1);
            } else if (!headResult && result) {
                cache.setTrueResultCnt(cache.getTrueResultCnt() + 1);
            }

            logger.debug("{}. result queue full, replaced headResult[{}] with result[{}]. true count[{}]"
                    , scene, headResult, result, cache.getTrueResultCnt());
        }

        // With matchedComparedCnt 3 and comparedCnt 5, publish runs on every frame for which at
        // least 3 of the last 5 comparisons were true; it decides itself whether anything is sent.
        if (cache.getTrueResultCnt() >= config.getMatchedComparedCnt()) {
            publish(channelId, publishConfig, isMove ? "move" : "static");
        }

    }

    private boolean getResult(boolean isMove, double similarityThreshold, double similarity) {
        return isMove ? similarity < similarityThreshold : similarity > similarityThreshold;
    }

    /**
     * The state is stored on every call, but sent only when an earlier state exists and differs,
     * so the first state of a channel is stored silently and a repeated one is not sent again.
     * Move and static share one key, so a switch between them is what gets published.
     */
    private void publish(String channelId, PublishConfig publishConfig, String resultCode) {
        String cached = moveResultCache.get(getChannelId());

        moveResultCache.put(getChannelId(), resultCode);
        logger.debug(">>>>> result refreshed, pre[{}] new[{}]. channelId[{}]", cached, resultCode, channelId);

        if (cached == null || cached.equals(resultCode)) {
            return;
        }

        logger.debug(">>>>> result publish, data[{}]. channelId[{}]", resultCode, channelId);
        publish(HandlerResultCodeEnum.Move, resultCode, publishConfig);
    }

}
