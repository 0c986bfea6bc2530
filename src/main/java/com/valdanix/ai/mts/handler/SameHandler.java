/*
 * Drops frames that look like the last distinct frame of the same channel. The first frame seen
 * for a channel is only cached and passed on. Later frames are compared with the cached one by a
 * binary image difference. A frame below the similarity threshold replaces the cache and passes
 * on; a similar frame terminates the output and is published as a same-image result.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.SameConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.handler.cache.SameCache;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageDiffUtil;

import java.awt.image.BufferedImage;

/**
 * 图像相似性处理节点
 */
public class SameHandler extends AbstractHandler<ImageInput, ImageOutput> {
    /**
     * Keyed by channel id. It is resolved once at class initialisation and shared by every
     * instance.
     */
    public static SameCache sameCache = SpringContextHolder.getBean(SameCache.class);

    public SameHandler(HandlerDto node, ImageInput input, String config, HandlerScheduler handlerScheduler){
        super(node, input, config, handlerScheduler);
    }

    @Override
    public ImageOutput handle(ImageInput in) {
        ImageOutput output = new ImageOutput();
        copyImageInfo(in, output);
        SameConfig config = JSON.parseObject(this.config, SameConfig.class);
        // Without a threshold the frame passes through, and the cache is neither read nor updated.
        if(config == null || config.getThreshold() == null){
            logger.error("treeId[{}] handler[{}], no config", node.getTreeId(), node.getName());
            return output;
        }
        BufferedImage currData = in.getImage();
        String cacheKey = getChannelId();
        BufferedImage cachedData = sameCache.get(cacheKey);
        if(cachedData == null){
            logger.info("no cache for channelId: {}", getChannelId());
            // The first frame for a channel is never terminated, since there is nothing to compare
            // it with.
            sameCache.put(cacheKey, currData);
            return output;
        }

        // The logged cost covers only the comparison.
        long start = System.currentTimeMillis();
        double similarity = ImageDiffUtil.compareImagesWithBinary(cachedData, currData);

        // Threshold is a percentage of allowed difference: a threshold of 5 gives 0.95, so a frame
        // with similarity of 0.95 or more counts as the same.
        double similarityThreshold = 1.0 - config.getThreshold() * CommonConstants.ONEPERCENT;

        logger.info("treeId[{}] handler[{}], similarity[{}], cost {}ms", node.getTreeId(), node.getName(), similarity, System.currentTimeMillis() - start);

        // For example, with a similarity threshold of 0.9, a similarity of 0.88 lets the frame
        // pass and replaces the cache.
        if(similarity <  similarityThreshold){
            sameCache.put(cacheKey, currData);
            logger.info("treeId[{}] handler[{}], not same image", node.getTreeId(), node.getName());
            return output;
        }
        // A similar frame does not replace the cache. Each later frame is therefore still compared
        // with the last distinct one, so slow drift builds up until it crosses the threshold.
        output.setTerminate(true);

        publish(HandlerResultCodeEnum.Same, output, config.getPublishConfig());

        return output;
    }
}
