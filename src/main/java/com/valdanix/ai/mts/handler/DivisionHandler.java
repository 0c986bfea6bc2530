/*
 * Splits an incoming frame into configured regions and hands them to the child handlers. `handle`
 * parses the JSON config into an area map. A CUT area crops its polygon into a sub-image with a
 * fresh id and stores that area's detection areas in `cutMap` under the id. A DETECTION area only
 * adds its detection areas to `detectionList`. `process` runs `handle`, then sends every crop,
 * with its adjusted captured box and detection areas, to every child, and also sends the whole
 * output to every child when `detectionList` has entries.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.RelativePosition;
import com.valdanix.ai.commons.dto.ViolationDto;
import com.valdanix.ai.commons.dto.handler.config.ImageDivisionConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionImageInput;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.CutImageOutput;
import com.valdanix.ai.commons.dto.handler.param.Cut;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.cache.ViolationCache;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.BoxUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class DivisionHandler extends AbstractHandler<ImageInput, CutImageOutput> {
    /**
     * Looked up from the Spring context once, when the class is initialised, and shared by every
     * instance to turn violation ids into violation details.
     */
    public static ViolationCache violationCache = SpringContextHolder.getBean(ViolationCache.class);

    public DivisionHandler(HandlerDto node, ImageInput in, String config, HandlerScheduler handlerScheduler) {
        super(node, in, config, handlerScheduler);
    }

    /**
     * 处理入口
     */
    @Override
    public void process() throws Exception {
        // `handle` also publishes the division result, but only when an area config was present.
        CutImageOutput output = handle(in);

        // 没有输出, 或者其中一个算法脚本说后面的组件不需要继续处理
        if (output == null) {
            return;
        }
        if (output.getTerminate() != null && output.getTerminate()) {
            return;
        }

        // 没有后续组件
        if (CollectionUtils.isEmpty(node.getChildList())) {
            return;
        }

        // CUT 分割
        if (CollectionUtils.isNotEmpty(output.getCutList())) {
            // Children form the outer loop and crops the inner one, so each child gets every crop:
            // 2 children and 3 crops make 6 scheduler calls.
            for (HandlerDto childNode : node.getChildList()) {
                for (Cut.CutImage cutImage : output.getCutList()) {
                    DetectionImageInput imageInput = new DetectionImageInput();
                    copyImageInfo(output, imageInput);
                    imageInput.setImage(cutImage.getImage());
                    // The captured box is recomputed against the crop, using the original image
                    // for reference, so child handlers see coordinates that match the cropped
                    // image.
                    imageInput.setCapturedBox(BoxUtil.getAdjustBoxByImage(in.getCapturedBox(), cutImage, in.getImage()));
                    // `cutMap` is null in the no-config fallback, and a crop whose area had no
                    // violation ids maps to null, so in both cases the detection list stays unset.
                    if (output.getCutMap() != null && output.getCutMap().get(cutImage.getImageId()) != null) {
                        imageInput.setDetectionList(output.getCutMap().get(cutImage.getImageId()));
                    }
                    handlerScheduler.handle(imageInput, childNode);
                }
            }
        }

        // 后续只检测
        if (CollectionUtils.isNotEmpty(output.getDetectionList())) {
            for (HandlerDto childNode : node.getChildList()) {
                handlerScheduler.handle(output, childNode);
            }
        }
    }

    /**
     * 图片分割
     */
    @Override
    public CutImageOutput handle(ImageInput in) {
        CutImageOutput output = new CutImageOutput();
        copyImageInfo(in, output);
        ImageDivisionConfig config = JSON.parseObject(this.config, ImageDivisionConfig.class);
        // Without areas, the whole image becomes one crop at (0,0) with full width and height, no
        // image id and no `cutMap`, and nothing is published.
        if (config == null || MapUtils.isEmpty(config.getAreaMap())) {
            logger.error("channelId[{}]. no area config", getChannelId());

            // 默认就用原图
            Cut.CutImage cutImage = new Cut.CutImage(0, 0, in.getImage().getWidth(), in.getImage().getHeight());
            cutImage.setImage(in.getImage());
            // 返回原图
            output.setCutList(Collections.singletonList(cutImage));
            return output;
        }

        // The three collections are created up front so the lambda below can add to them without
        // null checks.
        output.setCutMap(Maps.newHashMap());
        output.setCutList(Lists.newArrayList());
        output.setDetectionList(Lists.newArrayList());
        config.getAreaMap().keySet().stream().forEach(key -> {
            ImageDivisionConfig.ImageDivisionConfigItem item = config.getAreaMap().get(key);
            // The key becomes the area name in each DetectionAreaDto, with "additionalProp"
            // replaced, so "additionalProp1" turns into "区域1".
            item.setKey(key.replace("additionalProp", "区域"));
            // Items whose type is neither CUT nor DETECTION are skipped silently.
            if (ImageDivisionConfig.DivisionTypeEnum.CUT.getCode() == item.getType()) {
                RelativePosition position = ImageUtil.cutPolygen(in.getImage(), item.getArea());
                Cut.CutImage cutImage = getCutImage(position);
                output.getCutList().add(cutImage);
                // The entry is stored even when `getDetectionAreas` returns null; `process` checks
                // for that.
                output.getCutMap().put(cutImage.getImageId(), getDetectionAreas(item));
            } else if (ImageDivisionConfig.DivisionTypeEnum.DETECTION.getCode() == item.getType()) {
                List<DetectionAreaDto> detectionAreas = getDetectionAreas(item);
                if (CollectionUtils.isNotEmpty(detectionAreas)) {
                    output.getDetectionList().addAll(detectionAreas);
                }
            }
        });
        logger.debug("##### division cutList size[{}]", output.getCutList().size());
        logger.debug("##### division detectionList size[{}]", output.getDetectionList().size());
        publish(HandlerResultCodeEnum.Division, output, config.getPublishConfig());
        return output;
    }


    /**
     * Returns null when the item lists no violation ids, and an empty list when none of the ids
     * are in the cache. Each entry carries the same polygon points, parsed from the item's area
     * string.
     */
    private List<DetectionAreaDto> getDetectionAreas(ImageDivisionConfig.ImageDivisionConfigItem item) {
        DetectionAreaDto dto;
        ViolationDto violationDto;
        List<DetectionAreaDto> list;

        if (CollectionUtils.isEmpty(item.getViolationIds())) {
            return null;
        }

        list = Lists.newArrayList();
        for (String violationId : item.getViolationIds()) {
            violationDto = violationCache.get(violationId);
            if (violationDto == null) {
                continue;
            }

            dto = new DetectionAreaDto();
            dto.setChannelId(getChannelId());
            dto.setAreaName(item.getKey());
            dto.setViolationId(violationDto.getId());
            dto.setViolationCode(violationDto.getCode());
            dto.setViolationName(violationDto.getName());
            dto.setViolationColor(violationDto.getColor());
            dto.setPointList(ImageUtil.getRelativePointListByStr(item.getArea()));
            list.add(dto);
        }
        return list;
    }

    private Cut.CutImage getCutImage(RelativePosition position) {
        Cut.CutImage cutImage = new Cut.CutImage(position.getX(), position.getY(), position.getW(), position.getH());
        cutImage.setImage(position.getImage());
        // The random id is the only link between a crop and its detection areas in `cutMap`.
        cutImage.setImageId(UUID.randomUUID().toString());
        return cutImage;
    }
}
