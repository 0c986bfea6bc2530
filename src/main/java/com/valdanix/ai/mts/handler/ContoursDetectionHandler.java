/*
 * Finds contours in an image with OpenCV, using the retrieval mode and approximation method named
 * in the node's JSON config, and returns each contour's pixel points with a bounding box scaled to
 * the image size. handle parses the config and stops early with a bare output when the config or
 * its find-contours section is absent. Any exception during detection sets terminate and skips
 * publishing; otherwise the output is published under the Quality result code. Every OpenCV Mat
 * created during detection is released once its data has been copied into Java objects.
 */
package com.valdanix.ai.mts.handler;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.ContourDto;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.PointDto;
import com.valdanix.ai.commons.dto.handler.config.ContoursDetectionConfig;
import com.valdanix.ai.commons.dto.handler.input.ImageInput;
import com.valdanix.ai.commons.dto.handler.output.ContoursDetectionOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.util.OpenCvMatUtil;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class ContoursDetectionHandler extends AbstractHandler<ImageInput, ContoursDetectionOutput> {
    public ContoursDetectionHandler(HandlerDto node, ImageInput in, String config, HandlerScheduler handlerScheduler) {
        super(node, in, config, handlerScheduler);
    }

    /**
     * Copies the image metadata first, so every return path, including the early and error ones,
     * carries it.
     */
    @Override
    public ContoursDetectionOutput handle(ImageInput in) {
        ContoursDetectionOutput out = new ContoursDetectionOutput();
        copyImageInfo(this.in, out);

        ContoursDetectionConfig config = JSON.parseObject(this.config, ContoursDetectionConfig.class);

        // A config that parses to null, or one with no find-contours section, returns the output
        // with no contours and without publishing.
        if (null == config || config.getFindContoursConfig() == null) {
            logger.warn("no config");
            return out;
        }

        try {
            List<ContourDto> contoursList = getContours(in.getImage(), config.getFindContoursConfig());
            out.setContours(contoursList);

        } catch (Exception e) {
            logger.error(e.toString(), e);
            // Errors such as an unsupported mode or method, or an OpenCV failure, end here:
            // nothing is published and the output is flagged to terminate.
            out.setTerminate(true);
            return out;
        }
        publish(HandlerResultCodeEnum.Quality, out, config.getPublishConfig());
        return out;
    }

    private List<ContourDto> getContours(BufferedImage image,
            ContoursDetectionConfig.FindContoursConfig findContoursConfig) {
        // OpenCV findContours treats the input as binary: every nonzero pixel counts as
        // foreground.
        Mat edgesMat = OpenCvMatUtil.grayImage2Mat(image);

        int mode;
        int method;
        // Maps the config enum onto the OpenCV constant; any other value throws, which handle
        // catches and turns into a terminated output.
        switch (findContoursConfig.getMode()) {
        case RETR_EXTERNAL:
            mode = Imgproc.RETR_EXTERNAL;
            break;
        case RETR_LIST:
            mode = Imgproc.RETR_LIST;
            break;
        case RETR_CCOMP:
            mode = Imgproc.RETR_CCOMP;
            break;
        case RETR_TREE:
            mode = Imgproc.RETR_TREE;
            break;
        case RETR_FLOODFILL:
            mode = Imgproc.RETR_FLOODFILL;
            break;
        default:
            throw new VortexException("unsupported findContoursMode");
        }

        switch (findContoursConfig.getMethod()) {
        case CHAIN_APPROX_NONE:
            method = Imgproc.CHAIN_APPROX_NONE;
            break;
        case CHAIN_APPROX_SIMPLE:
            method = Imgproc.CHAIN_APPROX_SIMPLE;
            break;
        case CHAIN_APPROX_TC89_L1:
            method = Imgproc.CHAIN_APPROX_TC89_L1;
            break;
        case CHAIN_APPROX_TC89_KCOS:
            method = Imgproc.CHAIN_APPROX_TC89_KCOS;
            break;
        default:
            throw new VortexException("unsupported findContoursMethod");
        }

        List<MatOfPoint> contoursMat = new ArrayList<>();
        Mat hierarchy = new Mat();
        // The offset is applied only when both coordinates are set; it shifts every returned
        // point, and so also the derived box.
        if (findContoursConfig.getOffsetX() != null && findContoursConfig.getOffsetY() != null) {
            Imgproc.findContours(edgesMat, contoursMat, hierarchy, mode, method,
                    new Point(findContoursConfig.getOffsetX(), findContoursConfig.getOffsetY()));
        } else {
            Imgproc.findContours(edgesMat, contoursMat, hierarchy, mode, method);
        }
        // The hierarchy is never read, so it is released straight away together with the input
        // Mat.
        edgesMat.release();
        hierarchy.release();

        int width = image.getWidth();
        int height = image.getHeight();

        List<ContourDto> contours = Lists.newArrayList();
        for (int i = 0; i < contoursMat.size(); i++) {
            List<PointDto> points = Lists.newArrayList();
            Point[] pointArray = contoursMat.get(i).toArray();
            // toArray has already copied the points into Java objects, so the native contour can
            // be freed before the loop reads them.
            contoursMat.get(i).release();

            // Minimum and maximum both start from the first point. An empty contour gives a box
            // of all zeros.
            double minX = pointArray.length > 0 ? pointArray[0].x : 0;
            double minY = pointArray.length > 0 ? pointArray[0].y : 0;
            double maxX = pointArray.length > 0 ? pointArray[0].x : 0;
            double maxY = pointArray.length > 0 ? pointArray[0].y : 0;
            for (int j = 0; j < pointArray.length; j++) {
                if (minX > pointArray[j].x) {
                    minX = pointArray[j].x;
                }
                if (maxX < pointArray[j].x) {
                    maxX = pointArray[j].x;
                }
                if (minY > pointArray[j].y) {
                    minY = pointArray[j].y;
                }
                if (maxY < pointArray[j].y) {
                    maxY = pointArray[j].y;
                }
                points.add(new PointDto(pointArray[j].x, pointArray[j].y));
            }

            // The box uses fractions of the image size. Example: a 200x100 image with a contour
            // spanning x 20..60 and y 10..30 gives left 0.1, top 0.1, width 0.2, height 0.2.
            float boxLeft = (float) (minX / width);
            float boxTop = (float) (minY / height);
            float boxWidth = (float) ((maxX - minX) / width);
            float boxHeight = (float) ((maxY - minY) / height);
            contours.add(new ContourDto(points, new Box(boxLeft, boxTop, boxWidth, boxHeight)));
        }

        return contours;
    }

    /**
     * Draws a filled mask on a zero image of the given size, containing only the contours that
     * pass both optional filters: an area of at least minArea and a largest inner distance of at
     * least minRadius. With both filters null, nothing is drawn.
     */
    private void calculateRadiusAndArea(int width, int height, List<MatOfPoint> contoursMat, Double minRadius,
            Double minArea) {
        Mat pictureMat = new Mat(height, width, CvType.CV_8UC1, new Scalar(0));

        if (minRadius != null || minArea != null) {
            for (int i = 0; i < contoursMat.size(); i++) {
                MatOfPoint contour = contoursMat.get(i);
                if (minArea != null) {
                    // A contour whose area is below minArea is skipped before the costly radius
                    // scan.
                    double area = Imgproc.contourArea(contour);
                    if (area < minArea) {
                        continue;
                    }
                }
                if (minRadius != null) {
                    // largest distance from any pixel inside the contour to its edge
                    double maxRadius = 0;
                    // Tests every pixel of the image for each contour, so the cost grows with
                    // width times height times the number of contours. With the distance flag set,
                    // pointPolygonTest returns a signed distance that is positive inside the
                    // contour.
                    for (int j = 0; j < width; j++) {
                        for (int k = 0; k < height; k++) {
                            double radius = Imgproc.pointPolygonTest(new MatOfPoint2f(contour.toArray()),
                                    new Point(j, k), true);
                            if (maxRadius < radius) {
                                maxRadius = radius;
                            }
                        }
                    }
                    if (maxRadius < minRadius) {
                        continue;
                    }
                }

                // A thickness of -1 fills the contour's interior with 255 instead of drawing only
                // its outline.
                Imgproc.drawContours(pictureMat, contoursMat, i, new Scalar(255), -1);
            }
        }
    }
}
