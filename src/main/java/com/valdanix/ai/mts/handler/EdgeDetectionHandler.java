/*
 * Turns a frame into a Canny edge image for later handlers. `handle` parses the config and needs a
 * Canny section. `detectEdges` converts the frame to a grayscale OpenCV Mat, runs Canny and
 * converts the single-channel result back to a BufferedImage. On success the edge image replaces
 * the output image and is published under the Quality result code; any failure sets terminate
 * instead.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.EdgeDetectionConfig;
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
 * 边缘检测
 *
 */
public class EdgeDetectionHandler extends AbstractHandler<ImageInput, ImageOutput> {

    public EdgeDetectionHandler(HandlerDto node, ImageInput in, String config, HandlerScheduler handlerScheduler) {
        super(node, in, config, handlerScheduler);
    }

    /**
     * 边缘检测
     */
    @Override
    public ImageOutput handle(ImageInput imageInput) {
        ImageOutput output = new ImageOutput();
        copyImageInfo(in, output);
        EdgeDetectionConfig config = JSON.parseObject(this.config, EdgeDetectionConfig.class);
        // Without Canny settings, the output has no edge image and is neither terminated nor
        // published.
        if (config == null || config.getCannyConfig() == null) {
            logger.warn("no config");
            return output;
        }
        
        try {
            BufferedImage image = detectEdges(imageInput.getImage(), config.getCannyConfig());
            output.setImage(image);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            output.setTerminate(true);
            return output;
        }
        
        publish(HandlerResultCodeEnum.Quality, output, config.getPublishConfig());
        return output;
    }


    /**
     * Canny 边缘检测
     * @param image
     * @param cannyConfig
     * @return
     */
    private BufferedImage detectEdges(BufferedImage image, EdgeDetectionConfig.CannyConfig cannyConfig) {
        // Both hysteresis thresholds are required: gradients above the higher one start edges, and
        // gradients above the lower one extend them. The Sobel aperture defaults to 3, and OpenCV
        // accepts only 3, 5 or 7.
        if (cannyConfig.getThreshold1() == null || cannyConfig.getThreshold2() == null) {
            throw new VortexException("invalid cannyConfig");
        }
        int apertureSize = cannyConfig.getApertureSize() != null ? cannyConfig.getApertureSize() : 3;
        Mat grayMat = OpenCvMatUtil.grayImage2Mat(image);
        Mat edgeMat = new Mat();
        Imgproc.Canny(grayMat, edgeMat, cannyConfig.getThreshold1(), cannyConfig.getThreshold2(), apertureSize);
        return OpenCvMatUtil.grayMatToImage(edgeMat);
    }
}
