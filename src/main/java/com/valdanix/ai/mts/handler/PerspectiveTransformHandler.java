/*
 * Warps a four-cornered region of an image onto an upright rectangle of configured size and
 * publishes the result as a quality result. handle parses the config and calls
 * perspectiveTransform; on any failure it marks the output terminated instead of publishing.
 * perspectiveTransform uses OpenCV to build the 3x3 transform from the four configured corners. It
 * applies the transform to a colour or grey image and frees every native matrix before returning.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.PerspectiveTransformConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.OpenCvMatUtil;

import java.awt.image.BufferedImage;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 透视变换处理节点
 */
public class PerspectiveTransformHandler extends AbstractHandler<ImageInput, ImageOutput> {

    static {
        // new Mat 先于 OpenCvMatUtil 的调用, 本地库在此先加载
        Loader.load(opencv_java.class);
    }

    public PerspectiveTransformHandler(HandlerDto node, ImageInput imageInput, String config, HandlerScheduler handlerScheduler){
        super(node, imageInput, config, handlerScheduler);
    }

    @Override
    public ImageOutput handle(ImageInput imageInput) {
        ImageOutput output = new ImageOutput();
        copyImageInfo(this.in, output);
        PerspectiveTransformConfig config = JSON.parseObject(this.config, PerspectiveTransformConfig.class);
        // Both the config and its calculation part are required. Otherwise the image info passes
        // through unchanged, with no publish and no terminate.
        if(config == null || config.getCalculateConfig() == null){
            logger.warn("no config");
            return output;
        }
        try {
            BufferedImage transformedImage = perspectiveTransform(imageInput.getImage(), config.getCalculateConfig());
            output.setImage(transformedImage);
        } catch (Exception e) {
            logger.error(e.toString(), e);
            // Terminate stops downstream nodes, and the output image is left unset in this case.
            output.setTerminate(true);
            return output;
        }

        publish(HandlerResultCodeEnum.Quality, output, config.getPublishConfig());

        return output;
    }

    private BufferedImage perspectiveTransform(BufferedImage image, PerspectiveTransformConfig.CalculateConfig calculateConfig){
        int width = calculateConfig.getWidth();
        int height = calculateConfig.getHeight()  ;
        //以左上、右上、左下、右下组成
        Mat srcRectMat = new Mat(4, 1, CvType.CV_32FC2);
        Mat dstRectMat = new Mat(4, 1, CvType.CV_32FC2);

        //设置矩阵数据
        srcRectMat.put(0, 0,
                calculateConfig.getTopLeft().getX().doubleValue(),
                calculateConfig.getTopLeft().getY().doubleValue(),
                calculateConfig.getTopRight().getX().doubleValue(),
                calculateConfig.getTopRight().getY().doubleValue(),
                calculateConfig.getBottomLeft().getX().doubleValue(),
                calculateConfig.getBottomLeft().getY().doubleValue(),
                calculateConfig.getBottomRight().getX().doubleValue(),
                calculateConfig.getBottomRight().getY().doubleValue());
        // The destination corners span the whole output. With width 400 and height 200 the region
        // maps to (0,0), (400,0), (0,200) and (400,200), filling a 400x200 image.
        dstRectMat.put(0, 0, 0.0, 0.0, width, 0.0, 0.0, height, width, height);

        //获取变换矩阵
        Mat warpMat = Imgproc.getPerspectiveTransform(srcRectMat, dstRectMat);
        Mat dstMat =new Mat();
        Size size = new Size(width, height);

        BufferedImage dstImage;
        Mat srcMat = null;
        try {
            // Only 3-byte BGR and single-byte grey buffers are handled. Any other type, such as an
            // image with alpha, throws, and handle then terminates the output.
            if (image.getType() == BufferedImage.TYPE_3BYTE_BGR) {
                //彩色图处理
                srcMat = OpenCvMatUtil.rgbImage2Mat(image);
                Imgproc.warpPerspective(srcMat, dstMat, warpMat, size);
                dstImage = OpenCvMatUtil.rgbMat2Image(dstMat);
            } else if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
                //灰度图处理
                srcMat = OpenCvMatUtil.grayImage2Mat(image);
                Imgproc.warpPerspective(srcMat, dstMat, warpMat, size);
                dstImage = OpenCvMatUtil.grayMatToImage(dstMat);
            } else {
                throw new VortexException("invalid image type");
            }
        } finally {
            // Mats hold native memory that garbage collection does not free promptly, so each
            // matrix is released here on success and on failure alike.
            srcRectMat.release();
            dstRectMat.release();
            warpMat.release();
            dstMat.release();
            if (srcMat != null) {
                srcMat.release();
            }
        }
        return dstImage;
    }
}
