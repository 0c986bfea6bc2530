/*
 * Turns an input image into a thresholded grey image with OpenCV and publishes it under the
 * Quality result code. handle parses the JSON config, requires a threshold section, and replaces
 * the output image with the result of getBinaryImage. getBinaryImage maps the configured type and
 * source to OpenCV flags, checks that the fields each source needs are present, and can apply a
 * Gaussian blur first. It then runs either a global threshold or an adaptive threshold. Every
 * native Mat it creates is released before it returns. Any exception raised on the way marks the
 * output terminate and skips publishing.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.BinarizeConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.OpenCvMatUtil;

import java.awt.image.BufferedImage;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 图像二值化处理
 */
public class BinarizeHandler extends AbstractHandler<ImageInput, ImageOutput> {

    public BinarizeHandler(HandlerDto node, ImageInput input, String config, HandlerScheduler scheduler) {
        super(node, input, config, scheduler);
    }

    @Override
	public ImageOutput handle(ImageInput imageInput) {
        ImageOutput out = new ImageOutput();
        copyImageInfo(in, out);
        BinarizeConfig config = JSON.parseObject(this.config, BinarizeConfig.class);
        // Only the threshold section is required here; the blur section is checked inside
        // getBinaryImage, and only when blurring is requested.
        if (config == null || config.getThresholdConfig() == null) {
            logger.warn( "no config");
            return out;
        }

        // Validation errors and OpenCV errors both end here: the output keeps the original image
        // info, is marked terminate and is not published.
        try {
            BufferedImage image = getBinaryImage(imageInput.getImage(), config.getThresholdConfig(), config.getGaussianBlurConfig());
            out.setImage(image);
        } catch (Exception e) {
        	logger.error(e.toString(), e);
            out.setTerminate(true);
            return out;
        }
        publish(HandlerResultCodeEnum.Quality, out, config.getPublishConfig());
        return out;
    }

    /**
     * 生成二值化图片
     * @param image             原始图片
     * @param config            二值化配置
     * @param gaussianBlurConfig 高斯滤波配置
     * @return BufferImage
     */
    private BufferedImage getBinaryImage(BufferedImage image, BinarizeConfig.ThresholdConfig config, BinarizeConfig.GaussianBlurConfig gaussianBlurConfig) throws Exception {
        // 二值化类型
        int thresholdType;
        // Maps the config enum to the OpenCV constant; any value not listed is rejected before any
        // image work starts.
        switch (config.getThresholdType()) {
            case THRESH_BINARY:
                thresholdType = Imgproc.THRESH_BINARY;
                break;
            case THRESH_BINARY_INV:
                thresholdType = Imgproc.THRESH_BINARY_INV;
                break;
            case THRESH_TRUNC:
                thresholdType = Imgproc.THRESH_TRUNC;
                break;
            case THRESH_TOZERO:
                thresholdType = Imgproc.THRESH_TOZERO;
                break;
            case THRESH_TOZERO_INV:
                thresholdType = Imgproc.THRESH_TOZERO_INV;
                break;
            default:
                throw new VortexException("unsupported threshold type");
        }
        // 二值化来源
        int adaptiveMethod = 0;
        // OTSU and TRIANGLE are flags OR'd into the type, e.g. THRESH_BINARY | THRESH_OTSU, which
        // makes OpenCV pick the threshold value itself. The adaptive sources instead set
        // adaptiveMethod and need blockSize and offset. For all other sources adaptiveMethod stays
        // 0.
        switch (config.getThresholdSource()) {
            case THRESH_INPUT:
                if (config.getThreshold() == null) {
                    throw new VortexException("threshold is null");
                }
                break;
            case THRESH_OTSU:
                thresholdType = thresholdType | Imgproc.THRESH_OTSU;
                break;
            case THRESH_TRIANGLE:
                thresholdType = thresholdType | Imgproc.THRESH_TRIANGLE;
                break;
            case ADAPTIVE_THRESH_MEAN:
                if (config.getBlockSize() == null || config.getOffset() == null) {
                    throw new VortexException("blockSize or offset is null");
                }
                adaptiveMethod = Imgproc.ADAPTIVE_THRESH_MEAN_C;
                break;
            case ADAPTIVE_THRESH_GAUSSIAN:
                if (config.getBlockSize() == null || config.getOffset() == null) {
                    throw new VortexException("blockSize or offset is null");
                }
                adaptiveMethod = Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C;
                break;
            default:
                throw new VortexException( "unsupported threshold Source");
        }

        // 高斯滤波器
        if (config.getNeedGaussianBlur()
                && (gaussianBlurConfig == null || gaussianBlurConfig.getKWidth() == null || gaussianBlurConfig.getKHeight() == null)) {
            throw new VortexException("invalid gaussianBlurConfig");
        }

        // maxVal is the value written to pixels that pass the threshold in the binary types; it
        // defaults to 255 for 8-bit grey.
        double maxVal = config.getMaxVal() != null ? config.getMaxVal() : 255.0;

        Mat mat = OpenCvMatUtil.grayImage2Mat(image);
        if (config.getNeedGaussianBlur()) {
            Mat newMat = new Mat();
            Size size = new Size(gaussianBlurConfig.getKWidth(), gaussianBlurConfig.getKHeight());
            // A sigmaX of 0 lets OpenCV derive sigma from the kernel size; OpenCV requires the
            // kernel width and height to be positive and odd.
            double sigmaX = gaussianBlurConfig.getSigmaX() != null ? gaussianBlurConfig.getSigmaX() : 0;
            Imgproc.GaussianBlur(mat, newMat, size, sigmaX);
            // The pre-blur Mat is released at once, because Mat holds native memory that garbage
            // collection frees only late; mat then points at the blurred copy.
            mat.release();
            mat = newMat;
        }
        Mat dst = new Mat();
        // isAdaptive picks between a global threshold and per-block adaptive thresholding.
        // OTSU and TRIANGLE compute the threshold themselves, so an unset value is passed as 0.
        if (!config.getThresholdSource().isAdaptive()) {
            Imgproc.threshold(mat, dst, config.getThreshold() != null ? config.getThreshold() : 0, maxVal, thresholdType);
        } else {
            // OpenCV's adaptiveThreshold accepts only the BINARY and BINARY_INV types and an odd
            // blockSize greater than 1. Other values make OpenCV throw, and handle turns that into
            // terminate.
            Imgproc.adaptiveThreshold(mat, dst, maxVal, adaptiveMethod, thresholdType,
                                config.getBlockSize(), config.getOffset());
        }

        // Both native Mats are released once the result has been converted back to a
        // BufferedImage.
        mat.release();
        BufferedImage binaryImage = OpenCvMatUtil.grayMatToImage(dst);
        dst.release();
        return binaryImage;
    }
}
