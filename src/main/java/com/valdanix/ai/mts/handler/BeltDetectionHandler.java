/*
 * Runs belt detection on one image inside a configured four-corner region and publishes any
 * recognised label. handle parses the JSON config on each call, turns the first detection area's
 * relative points into pixel points, and stores them as a quadrilateral, with the channel id, on
 * the parameter object. getResult sends the image and that parameter object to the prediction
 * service and turns a non-zero result code into an exception. A non-empty label is written to the
 * output, but it is published, both as a handler result and as a realtime push, only when the
 * image label map has an entry for it.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.PointDto;
import com.valdanix.ai.commons.dto.PushDetailDto;
import com.valdanix.ai.commons.dto.QuadrilateralDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.BeltDetectionConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionListImageInput;
import com.valdanix.ai.commons.dto.handler.output.BeltDetectionOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.SpringContextHolder;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class BeltDetectionHandler extends AbstractHandler<DetectionListImageInput, BeltDetectionOutput> {

    /**
     * Resolved from the Spring context once, when the class loads, and shared by every instance of
     * this handler.
     */
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);

    public BeltDetectionHandler(HandlerDto node, DetectionListImageInput input, String config,
            HandlerScheduler scheduler) {
        super(node, input, config, scheduler);
    }

    @Override
    public BeltDetectionOutput handle(DetectionListImageInput in) {
        // Image info is copied first, so each early return below still carries the source image
        // metadata.
        BeltDetectionOutput output = new BeltDetectionOutput();
        copyImageInfo(in, output);
        String channelId = getChannelId();
        String handlerName = node.getName();

        BeltDetectionConfig config = JSON.parseObject(this.config, BeltDetectionConfig.class);
        if (config == null || config.getParam() == null) {
            logger.error("no config. channelId[{}] handler[{}]", channelId, handlerName);
            return output;
        }
        // Only the first detection entry is used, and it must have exactly four points; they
        // become the corners in the order top-left, top-right, bottom-right, bottom-left.
        if (CollectionUtils.isEmpty(in.getDetectionList())
                || in.getDetectionList().get(0).getPointList().size() != 4) {
            logger.error("invalid area config. channelId[{}] handler[{}]", channelId, handlerName);
            return output;
        }

        BufferedImage image = in.getImage();
        // The pixel conversion takes the image's width and height, so the input image must be
        // present at this point.
        List<PointDto> area =
                relativePointsToPoints(image.getWidth(), image.getHeight(),
                        in.getDetectionList().get(0).getPointList());

        QuadrilateralDto quadrilateral = new QuadrilateralDto();
        quadrilateral.setTopLeft(area.get(0));
        quadrilateral.setTopRight(area.get(1));
        quadrilateral.setBottomRight(area.get(2));
        quadrilateral.setBottomLeft(area.get(3));
        // The region and channel id travel to the model service inside the same param object that
        // getResult sends.
        config.getParam().setQuadrilateral(quadrilateral);
        config.getParam().setChannelId(channelId);

        String algorithmCode = getAlgorithmCode();
        String pictureClassCode = getPictureClassCode();
        String label = null;
        // A service error or a non-zero result code lands here; the output is marked terminate and
        // nothing is published.
        try {
            label = getResult(in.getImage(), algorithmCode, pictureClassCode, config.getParam());
        } catch (Exception e) {
            logger.error("channelId[{}] handler[{}] pictureClassCode:{} algorithmCode:{}, exception:{}", channelId,
                    handlerName, pictureClassCode, algorithmCode, e);
            output.setTerminate(true);
            return output;
        }

        // A null or empty label means nothing was detected; the method returns without publishing
        // and leaves terminate unset.
        if (StringUtils.isEmpty(label)) {
            logger.debug("result is null. channelId[{}] handler[{}]", channelId, handlerName);
            return output;
        }

        logger.debug("result is [{}]. channelId[{}] handler[{}]", label, channelId, handlerName);
        output.setLabel(label);

        Map<String, String> imageLabelMap = getImageLabelMap();
        // Labels without a mapping are kept on the output but not published; the mapped value
        // becomes the last field of the realtime push detail.
        if (imageLabelMap.get(label) == null) {
            return output;
        }
        publish(HandlerResultCodeEnum.BeltDetection, getOutput(output, label), config.getPublishConfig());
        publishRealtime(HandlerTypeEnum.beltDetection,
                Collections.singletonList(new PushDetailDto(output.getLabel(), pictureClassCode, null, null, null,
                        imageLabelMap.get(label))));
        return output;
    }

    private String getResult(BufferedImage image, String algorithmCode, String pictureClassCode,
            BeltDetectionConfig.BeltDetectionConfigParam param) throws Exception {
        // The anonymous subclass keeps the full generic type Result<String>, so the service can
        // deserialise the response into it.
        ParameterizedTypeReference<Result<String>> ptr =
                new ParameterizedTypeReference<Result<String>>() {
                };
        Result<String> result =
                modelService.process(image, HandlerEnum.beltDetection.getTypeEnum().name(), algorithmCode,
                        pictureClassCode, param, ptr);
        logger.info("channelId[{}] handler[{}] pictureClassCode:{} algorithmCode:{}, result:{}", getChannelId(),
                node.getName(), pictureClassCode, algorithmCode, JSON.toJSONString(result));
        // Any non-zero rc counts as a failure, and its err text becomes the exception message that
        // handle catches.
        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }
        return result.getRet();
    }

    /**
     * Builds a fresh output holding only the image and capture fields plus the label, so the
     * published result carries nothing else from the working output.
     */
    private BeltDetectionOutput getOutput(BeltDetectionOutput in, String label) {
        BeltDetectionOutput output = new BeltDetectionOutput();
        output.setCapturedImage(in.getCapturedImage());
        output.setCapturedImageTime(in.getCapturedImageTime());
        output.setCapturedImageId(in.getCapturedImageId());
        output.setImage(in.getImage());
        output.setImageId(in.getImageId());
        output.setCapturedFileId(in.getCapturedFileId());
        output.setCapturedBox(in.getCapturedBox());
        output.setLabel(label);
        return output;
    }
}
