/*
 * Finds straight line segments in an image with OpenCV's probabilistic Hough transform and
 * publishes them. handle parses the JSON config, passes the image and Hough settings to
 * detectLines, stores the segments on the output and publishes it; a detection failure sets
 * terminate and skips publishing. detectLines converts the image to a gray Mat, picks the
 * HoughLinesP call that matches the optional settings, and turns each result row into two
 * endpoints plus a bounding box in fractions of the image size.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.PointDto;
import com.valdanix.ai.commons.dto.StraightLineDto;
import com.valdanix.ai.commons.dto.handler.config.LinesDetectionConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.LinesDetectionOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.OpenCvMatUtil;

import java.awt.image.BufferedImage;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class LinesDetectionHandler extends AbstractHandler<ImageInput, LinesDetectionOutput> {

    public LinesDetectionHandler(HandlerDto node, ImageInput in, String config, HandlerScheduler handlerScheduler) {
        super(node, in, config, handlerScheduler);
    }

    @Override
    public LinesDetectionOutput handle(ImageInput imageInput) {
        LinesDetectionOutput output = new LinesDetectionOutput();
        copyImageInfo(in, output);

        // A missing config or Hough section returns the output with no lines, no terminate flag
        // and nothing published.
        LinesDetectionConfig config = JSON.parseObject(this.config, LinesDetectionConfig.class);
        if (config == null || config.getHoughLinesConfig() == null) {
            logger.warn("no config");

            return output;
        }

        try {
            // The image comes from the parameter, while the image info on the output was copied
            // from the field in.
            List<StraightLineDto> lines = detectLines(imageInput.getImage(), config.getHoughLinesConfig());
            output.setLines(lines);
        } catch (Exception e) {
            logger.error(e.toString(), e);

            output.setTerminate(true);
            return output;
        }

        publish(HandlerResultCodeEnum.Quality, output, config.getPublishConfig());

        return output;
    }

    private List<StraightLineDto> detectLines(BufferedImage image, LinesDetectionConfig.HoughLinesConfig houghLinesConfig) {
        if (houghLinesConfig.getRho() == null
                || houghLinesConfig.getTheta() == null
                || houghLinesConfig.getThreshold() == null) {
            // rho, theta and threshold are required; this exception is caught in handle, which
            // sets terminate.
            throw new VortexException("invalid houghLinesConfig");
        }

        Mat grayMat = OpenCvMatUtil.grayImage2Mat(image);

        // [x1, y1, x2, y2]
        Mat linesMat = new Mat();
        // minLineLength is used only when present, and maxLineGap only when minLineLength is
        // present too; a maxLineGap without minLineLength is ignored and OpenCV's defaults apply.
        if (houghLinesConfig.getMinLineLength() == null) {
            Imgproc.HoughLinesP(grayMat, linesMat
                    , houghLinesConfig.getRho()
                    , houghLinesConfig.getTheta()
                    , houghLinesConfig.getThreshold());
        } else if (houghLinesConfig.getMaxLineGap() == null) {
            Imgproc.HoughLinesP(grayMat, linesMat
                    , houghLinesConfig.getRho()
                    , houghLinesConfig.getTheta()
                    , houghLinesConfig.getThreshold()
                    , houghLinesConfig.getMinLineLength());
        } else {
            Imgproc.HoughLinesP(grayMat, linesMat
                    , houghLinesConfig.getRho()
                    , houghLinesConfig.getTheta()
                    , houghLinesConfig.getThreshold()
                    , houghLinesConfig.getMinLineLength()
                    , houghLinesConfig.getMaxLineGap());
        }
        // Mat data lives in native memory, so it is released as soon as the transform no longer
        // needs it.
        grayMat.release();

        List<StraightLineDto> lines = Lists.newArrayList();
        // One line per row; an entry not of length 4 is skipped rather than failing the whole
        // image.
        if (linesMat.rows() > 0 && linesMat.cols() > 0) {
            for (int i=0; i<linesMat.rows(); i++) {
                double[] l = linesMat.get(i, 0);
                if (l.length == 4) {
                    PointDto startPoint = new PointDto(l[0], l[1]);
                    PointDto endPoint = new PointDto(l[2], l[3]);

                    // Pixel coordinates are divided by the image size: a segment from (100,50) to
                    // (20,150) in a 200x200 image gives left 0.1, right 0.5, top 0.25, bottom
                    // 0.75, and so a box of (0.1, 0.25, 0.4, 0.5).
                    float left = (float)(Math.min(startPoint.getX(), endPoint.getX()) / image.getWidth());
                    float right = (float)(Math.max(startPoint.getX(), endPoint.getX()) / image.getWidth());
                    float top = (float)(Math.min(startPoint.getY(), endPoint.getY()) / image.getHeight());
                    float bottom = (float)(Math.max(startPoint.getY(), endPoint.getY()) / image.getHeight());
                    // A purely vertical or horizontal segment gives a box of zero width or height.
                    Box box = new Box(left, top, right - left, bottom - top);

                    lines.add(new StraightLineDto(startPoint, endPoint, box));
                }
            }
        }
        linesMat.release();

        return lines;
    }
}
