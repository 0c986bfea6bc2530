/*
 * Adjusts the detection box of one labelled object and may publish it. handle parses the JSON
 * config on every call and returns the input untouched when the resize config is incomplete, the
 * label differs from predictResultCode, or the box fails the ratio and size limits. Otherwise
 * resetBox grows or shrinks the box in place and clamps it to the image, and the object then goes
 * through the publish filter. The same input object is returned in every case, so later code sees
 * the altered box.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.ObjectLocationResetConfig;
import com.valdanix.ai.commons.dto.handler.output.ObjectPositionImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.PredictResultUtil;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Input and output are the same type because the handler changes the object it receives and passes
 * it on.
 */
public class ObjectLocationResetHandler extends
        AbstractHandler<ObjectPositionImageOutput, ObjectPositionImageOutput> {

    public ObjectLocationResetHandler(HandlerDto node,
                                      ObjectPositionImageOutput detectionImageInput, String config, HandlerScheduler handlerScheduler) {
        super(node, detectionImageInput, config, handlerScheduler);
    }

    @Override
    public ObjectPositionImageOutput handle(ObjectPositionImageOutput in) {
        // The config is parsed from the JSON string on every call rather than cached.
        ObjectLocationResetConfig config = JSON.parseObject(this.config, ObjectLocationResetConfig.class);
        if (config == null || !this.isValidConfig(config.getResizeConfig())) {
            logger.warn("no config or not valid: {}", JSON.toJSONString(config));
            return in;
        }
        String predictResultCode = config.getPredictResultCode();
        // Only objects whose label equals the configured code are adjusted; a blank code makes
        // every object pass through unchanged.
        if (StringUtils.isBlank(predictResultCode) || !in.getLabel().equals(predictResultCode)) {
            return in;
        }
        int width = in.getImage().getWidth();
        int height = in.getImage().getHeight();
        // Pixel sizes come from the image because box values are fractions of it; for example a
        // box 0.25 wide on a 1920 pixel wide image is 480 pixels.
        boolean isValidBox = this.isValidBox(width, height, in.getBox(), config.getBoxRestrict());
        if (!isValidBox) {
            return in;
        }
        // resetBox writes into in.getBox() itself, so the box that is logged, published and
        // returned is the adjusted one.
        this.resetBox(in, config.getResizeConfig());
        logger.debug("##### result is {}}", JSON.toJSONString(in.getBox()));
        Map<String, Double> dataMap = Maps.newHashMap();
        dataMap.put(in.getLabel(), in.getConfidence().doubleValue());
        // The publish filter sees a one-entry map of this object's label to its confidence.
        boolean pubMatched = PredictResultUtil.match(config.getPublishFilterConfig(), dataMap);
        logger.debug("##### pubMatched[{}]", pubMatched);
        if (pubMatched) {
            this.publish(HandlerResultCodeEnum.Detection, in, config.getPublishConfig());
        }
        return in;
    }

    /**
     * 是否是有效配置
     *
     * @param config 调整配置
     * @return boolean
     */
    private boolean isValidConfig(ObjectLocationResetConfig.ResizeConfig config) {
        // All four edge percentages must be set; zero is allowed and leaves that edge where it is.
        if (config == null || config.getLeft() == null
                || config.getTop() == null || config.getRight() == null
                || config.getBottom() == null) {
            return false;
        }
        return true;
    }

    /**
     * 识别框是否符合判定规则
     *
     * @return boolean
     */
    private boolean isValidBox(int width, int height, Box box,
                               ObjectLocationResetConfig.BoxRestrict boxRestrict) {
        // With no restriction configured, every box is accepted.
        if (boxRestrict == null) {
            return true;
        }
        // The ratio of the box's height and width in pixels.
        float actualRatio = (box.getHeight() * height) / (box.getWidth() * width);
        // The ratio is height over width in pixels; a box 0.1 wide and 0.2 high on a 1000 by 500
        // image gives 100 / 100 = 1.0, so GT 0.8 accepts it and LT 0.8 rejects it.
        ObjectLocationResetConfig.HeightWidthRatio ratio = boxRestrict.getRatio();
        boolean isValidRatio = false;
        switch (ratio.getOperator()) {
            case EQ:
                isValidRatio = (actualRatio == ratio.getThreshold());
                break;
            case GT:
                isValidRatio = (actualRatio > ratio.getThreshold());
                break;
            case GTE:
                isValidRatio = (actualRatio >= ratio.getThreshold());
                break;
            case LT:
                isValidRatio = (actualRatio < ratio.getThreshold());
                break;
            case LTE:
                isValidRatio = (actualRatio <= ratio.getThreshold());
                break;
            // An operator outside these five leaves the ratio unchecked.
            default:
                isValidRatio = true;
        }
        if (!isValidRatio) {
            return false;
        }
        // 高度
        float boxHeight = box.getHeight() * height;
        // Height and width limits are inclusive pixel ranges, so a 100 pixel box passes low 100,
        // high 200.
        if (boxHeight < boxRestrict.getHeight().getLowValue() ||
                boxHeight > boxRestrict.getHeight().getHighValue()) {
            return false;
        }

        // 宽度
        float boxWidth = box.getWidth() * width;
        if (boxWidth < boxRestrict.getWidth().getLowValue() ||
                boxWidth > boxRestrict.getWidth().getHighValue()) {
            return false;
        }
        return true;
    }

    /**
     * Each config value is a percentage of the box's own width or height, scaled by ONEPERCENT.
     * Positive values push that edge outward and negative values pull it in, so left and top move
     * against their change while width and height grow by both side changes.
     */
    private void resetBox(ObjectPositionImageOutput obj,
                          ObjectLocationResetConfig.ResizeConfig config) {
        Box box = obj.getBox();
        double leftChange = box.getWidth() * (config.getLeft() * CommonConstants.ONEPERCENT);
        double topChange = box.getHeight() * (config.getTop() * CommonConstants.ONEPERCENT);
        double rightChange = box.getWidth() * (config.getRight() * CommonConstants.ONEPERCENT);
        double bottomChange = box.getHeight() * (config.getBottom() * CommonConstants.ONEPERCENT);
        Double left = box.getLeft() - leftChange;
        Double top = box.getTop() - topChange;
        Double width = box.getWidth() + leftChange + rightChange;
        Double height = box.getHeight() + topChange + bottomChange;

        // Width and height are cut to the part inside the image, then each value is clamped to [0,1].
        width = Math.min(left + width, 1) - Math.max(left, 0);
        // This uses the unclamped left and top, so width and height must be cut before those are
        // clamped; for example left -0.1 and width 0.5 give min(0.4, 1) - max(-0.1, 0) = 0.4, and
        // left then becomes 0.
        height = Math.min(top + height, 1) - Math.max(top, 0);
        left = left < 0 ? 0 : left;
        left = left > 1 ? 1 : left;
        top = top < 0 ? 0 : top;
        top = top > 1 ? 1 : top;
        // A box lying wholly outside the image gets a negative span above, which becomes 0 here.
        width = width < 0 ? 0 : width;
        width = width > 1 ? 1 : width;
        height = height < 0 ? 0 : height;
        height = height > 1 ? 1 : height;

        box.setLeft(left.floatValue());
        box.setTop(top.floatValue());
        box.setWidth(width.floatValue());
        box.setHeight(height.floatValue());
    }

}
