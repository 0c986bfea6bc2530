/*
 * Detects foreign objects inside one quadrilateral area of an image. The four points of the first
 * detection area are turned into pixel corners using relativePointsToPoints. The corners are
 * stored on the config parameter and sent with the image to the prediction service. The returned
 * base64 image, which has boxes drawn on it, replaces the output image. Its area points become a
 * string of points normalized to that image's size, and the area ratio is copied over. The result
 * is then published and a realtime alarm is pushed. A failed prediction sets terminate; bad config
 * or a bad area returns only the copied image info, without terminating.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.BeltForeignObj;
import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.PointDto;
import com.valdanix.ai.commons.dto.PushDetailDto;
import com.valdanix.ai.commons.dto.QuadrilateralDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.handler.config.ForeignDetectionConfig;
import com.valdanix.ai.commons.dto.handler.input.DetectionListImageInput;
import com.valdanix.ai.commons.dto.handler.output.ForeignDetectionOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.PredictServiceImpl;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.util.CollectionUtils;

public class ForeignDetectionHandler extends AbstractHandler<DetectionListImageInput, ForeignDetectionOutput> {
    /**
     * Fetched from the Spring context when the class loads and shared across all instances.
     */
    public static PredictServiceImpl modelService = SpringContextHolder.getBean(PredictServiceImpl.class);

    public ForeignDetectionHandler(HandlerDto node, DetectionListImageInput imageInput, String config, HandlerScheduler handlerScheduler) {
        super(node, imageInput, config, handlerScheduler);
    }

    @Override
    public ForeignDetectionOutput handle(DetectionListImageInput in) {
        ForeignDetectionOutput output = new ForeignDetectionOutput();

        copyImageInfo(in, output);

        // 获取通道标识
        String channelId = getChannelId();
        String handlerName = node.getName();

        // 解析配置
        ForeignDetectionConfig config = JSON.parseObject(this.config, ForeignDetectionConfig.class);
        // 配置检查
        if (config == null || config.getParam() == null) {
            // Both the config and its param are required, because the quadrilateral is written
            // into the param below.
            logger.error("no config. channelId[{}] handler[{}]", channelId, handlerName);

            return output;
        }
        // 配置检查
        if (CollectionUtils.isEmpty(in.getDetectionList()) || in.getDetectionList().get(0).getPointList().size() != 4) {
            // Reached when there is no detection area or when the first area does not have exactly
            // four points. Any later areas are never looked at.
            logger.error("invalid area config. channelId[{}] handler[{}]", channelId, handlerName);

            return output;
        }

        // 区域的4个相对坐标转4个绝对坐标
        BufferedImage originImage = in.getImage();
        // The points are read in the order top-left, top-right, bottom-right, bottom-left, so the
        // configured area must list them in that order. The size comes from the original input
        // image.
        List<PointDto> area = relativePointsToPoints(originImage.getWidth(), originImage.getHeight(), in.getDetectionList().get(0).getPointList());
        QuadrilateralDto quadrilateral = new QuadrilateralDto();
        quadrilateral.setTopLeft(area.get(0));
        quadrilateral.setTopRight(area.get(1));
        quadrilateral.setBottomRight(area.get(2));
        quadrilateral.setBottomLeft(area.get(3));
        // The quadrilateral goes to the service inside the param, so the service sees the area in
        // pixels of the image it receives.
        config.getParam().setQuadrilateral(quadrilateral);

        // 获取算法标识
        String algorithmCode = getAlgorithmCode();
        // 获取图片分类标识
        String pictureClassCode = getPictureClassCode();

        // 获取带有异物检测结果的图片信息
        BeltForeignObj resultDto = null;
        try {
            resultDto = getResult(in.getImage(), algorithmCode, pictureClassCode, config.getParam());
        } catch (Exception e) {
            logger.error("channelId[{}] handler[{}] pictureClassCode:{} algorithmCode:{}, exception:{}", channelId, handlerName,
                    pictureClassCode, algorithmCode, e);

            // Unlike the empty-result case below, a failed service call stops downstream handlers.
            output.setTerminate(true);

            return output;
        }

        if (resultDto == null) {
            // A null result returns the copied image info without publishing, without an alarm and
            // without terminating.
            logger.debug("resultList is null. channelId[{}] handler[{}]", channelId, handlerName);

            return output;
        }

        // 转换画上框的图片信息
        try {
            // 尝试将算法处理结果图片从Base64字符串转换为BufferedImage
            BufferedImage image = ImageUtil.base64ToImage(resultDto.getImage());
            output.setImage(image);

            // The image has been replaced by the drawn result, so it gets a new id.
            output.setImageId(UUID.randomUUID().toString());
            // The points are normalized against the returned image's size, not the original
            // image's size.
            output.setForeignArea(areaPointsToString(resultDto.getAreaPoints(), image.getWidth(), image.getHeight()));
            output.setAreaRatio(resultDto.getAreaRatio());
        } catch (Exception e) {
            logger.error("channelId[{}] handler[{}] transfer output, exception:{}", channelId, handlerName, e);
        }

        // 结果发布
        publish(HandlerResultCodeEnum.ForeignDetection, getOutput(output), config.getPublishConfig());
        
        // 发布实时报警信息
        publishRealtime(HandlerTypeEnum.foreignDetection, Collections.singletonList(new PushDetailDto(null, pictureClassCode, resultDto.getAreaRatio(),
                null, null, getPictureClassName())));

        return output;
    }

    /**
     * 异物区域点位信息转字符串
     * 坐标X/图片宽,坐标Y/图片高;
     *
     * @param areaPoints 点
     */
    private String areaPointsToString(Integer[][] areaPoints, int width, int height) {
        String areaString = "";

        if (areaPoints.length == 0) {
            return areaString;
        }

        for (Integer[] point : areaPoints) {
            areaString += (point[0].doubleValue() / width) + ","
                    + (point[1].doubleValue() / height) + ";";
        }

        // 去掉末尾的分号
        return areaString.substring(0, areaString.length() - 1);
    }

    /**
     * The param, including the quadrilateral, is sent along with the image. The whole response is
     * logged at info level before rc is checked, and a nonzero rc becomes an exception.
     */
    private BeltForeignObj getResult(BufferedImage image, String algorithmCode, String pictureClassCode,
                                     ForeignDetectionConfig.ForeignDetectionConfigParam param) throws Exception {
        ParameterizedTypeReference<Result<BeltForeignObj>> ptr = new ParameterizedTypeReference<Result<BeltForeignObj>>() {};

        Result<BeltForeignObj> result = modelService.process(image, HandlerEnum.foreignDetection.getTypeEnum().name(),
                algorithmCode, pictureClassCode, param, ptr);

        logger.info("channelId[{}] handler[{}] pictureClassCode:{} algorithmCode:{}, result:{}", getChannelId(), node.getName(),
                pictureClassCode, algorithmCode, JSON.toJSONString(result));

        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }

        return result.getRet();
    }

    /**
     * Builds a separate object for publishing that holds the captured image info, the drawn image
     * and its id, the captured box, the foreign area and the ratio. Terminate is not carried over.
     */
    private ForeignDetectionOutput getOutput(ForeignDetectionOutput in) {
        ForeignDetectionOutput output = new ForeignDetectionOutput();

        output.setCapturedImage(in.getCapturedImage());
        output.setCapturedImageTime(in.getCapturedImageTime());
        output.setCapturedImageId(in.getCapturedImageId());

        output.setImage(in.getImage());
        output.setImageId(in.getImageId());
        output.setCapturedFileId(in.getCapturedFileId());
        output.setCapturedBox(in.getCapturedBox());

        output.setForeignArea(in.getForeignArea());
        output.setAreaRatio(in.getAreaRatio());

        return output;
    }
}
