/*
 * Converts the input image to grayscale by the method named in the config, sets the result as the
 * output image and publishes it under the Quality code. Weighted average is the only supported
 * method; any other type throws, and the error is caught and sets terminate. A missing config or
 * type returns the copied image unchanged, without publishing or terminating.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.GrayscaleConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.OpenCvMatUtil;

import java.awt.image.BufferedImage;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * 灰度化处理
 */
public class GrayscaleHandler extends AbstractHandler<ImageInput, ImageOutput> {
    public GrayscaleHandler(HandlerDto node, ImageInput input, String config, HandlerScheduler handlerScheduler) {
        super(node, input, config, handlerScheduler);
    }

    @Override
    public ImageOutput handle(ImageInput imageInput) {
        ImageOutput output = new ImageOutput();

        copyImageInfo(in, output);

        // 解析配置
        GrayscaleConfig config = JSON.parseObject(this.config, GrayscaleConfig.class);
        // The type must be checked here, because switching on a null enum in grayscale would throw
        // a NullPointerException.
        if (config == null || config.getGrayscaleType() == null) {
            logger.warn("no config");

            return output;
        }

        // 灰度化
        try {
            BufferedImage grayImage = grayscale(in.getImage(), config.getGrayscaleType());
            output.setImage(grayImage);
        } catch (Exception e) {
            logger.error(e.toString(), e);

            // Terminating stops later handlers from working on an image that was not converted.
            output.setTerminate(true);

            return output;
        }

        // 结果发布
        publish(HandlerResultCodeEnum.Quality, output, config.getPublishConfig());

        return output;
    }

    private BufferedImage grayscale(BufferedImage image, GrayscaleConfig.GrayscaleTypeEnum grayscaleType) throws Exception {
        switch (grayscaleType) {
            case WEIGHTED_AVERAGE:
                return weightedAverage(image);
            default:
                throw new VortexException("unsupported grayscale type");
        }
    }

    /**
     * 加权均值法
     */
    private BufferedImage weightedAverage(BufferedImage image) throws Exception {
        Mat rgbMat = OpenCvMatUtil.rgbImage2Mat(image);
        Mat grayMat = new Mat();

        // COLOR_BGR2GRAY reads the Mat's channels as blue, green, red and computes 0.299·R +
        // 0.587·G + 0.114·B for each pixel, giving a single-channel Mat.
        Imgproc.cvtColor(rgbMat, grayMat, Imgproc.COLOR_BGR2GRAY);

        return OpenCvMatUtil.grayMatToImage(grayMat);
    }
}
