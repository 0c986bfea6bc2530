/*
 * Copies pixel bytes between AWT images and OpenCV matrices. The static block loads the OpenCV
 * native library once when the class is first used, before any Mat is built. Colour conversions go
 * through a TYPE_3BYTE_BGR image because its byte layout matches CV_8UC3, and grayImage2Mat reuses
 * that path for non-gray input.
 */
package com.valdanix.ai.mts.util;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * BufferedImage 与 OpenCV Mat 互转. 彩色 Mat 为 BGR 三通道(CV_8UC3), 灰度 Mat 为单通道(CV_8UC1)
 */
public class OpenCvMatUtil {

    static {
        // org.opencv.* 的本地库, 类加载时只加载一次
        Loader.load(opencv_java.class);
    }

    /**
     * 灰度图 → CV_8UC1; 非灰度图先按 BGR 转灰度
     */
    public static Mat grayImage2Mat(BufferedImage image) {
        // Any non-gray type is first made a BGR Mat, then reduced to one channel by OpenCV.
        if (image.getType() != BufferedImage.TYPE_BYTE_GRAY) {
            Mat gray = new Mat();
            Imgproc.cvtColor(rgbImage2Mat(image), gray, Imgproc.COLOR_BGR2GRAY);
            return gray;
        }
        // Reading through the raster returns width × height bytes, row by row.
        byte[] data = (byte[]) image.getRaster().getDataElements(0, 0, image.getWidth(), image.getHeight(), null);
        // Mat takes rows (height) before cols (width).
        Mat mat = new Mat(image.getHeight(), image.getWidth(), CvType.CV_8UC1);
        mat.put(0, 0, data);
        return mat;
    }

    /**
     * 彩色图 → CV_8UC3(BGR)
     */
    public static Mat rgbImage2Mat(BufferedImage image) {
        BufferedImage bgr = image;
        // 子图共享父图的数据, 其它类型要转换, 都先画到新的 TYPE_3BYTE_BGR 上
        if (image.getType() != BufferedImage.TYPE_3BYTE_BGR || image.getRaster().getParent() != null) {
            bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            bgr.getGraphics().drawImage(image, 0, 0, null);
        }
        // The buffer holds interleaved B, G, R bytes row by row, the same order as CV_8UC3, so a
        // 2×1 image gives 6 bytes copied in one put.
        byte[] data = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
        Mat mat = new Mat(bgr.getHeight(), bgr.getWidth(), CvType.CV_8UC3);
        mat.put(0, 0, data);
        return mat;
    }

    /**
     * CV_8UC1 → TYPE_BYTE_GRAY
     */
    public static BufferedImage grayMatToImage(Mat mat) {
        BufferedImage image = new BufferedImage(mat.cols(), mat.rows(), BufferedImage.TYPE_BYTE_GRAY);
        // The Mat must be CV_8UC1 with rows × cols bytes; get writes straight into the image's
        // backing array.
        mat.get(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        return image;
    }

    /**
     * CV_8UC3(BGR) → TYPE_3BYTE_BGR
     */
    public static BufferedImage rgbMat2Image(Mat mat) {
        BufferedImage image = new BufferedImage(mat.cols(), mat.rows(), BufferedImage.TYPE_3BYTE_BGR);
        // The same as for gray, but with three channels: rows × cols × 3 bytes in BGR order.
        mat.get(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        return image;
    }
}
