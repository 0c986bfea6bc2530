/*
 * Image helpers: JPEG and base64 encoding, cropping by a relative box or polygon area, resizing,
 * counting dark and bright pixels, parsing area strings and testing points against polygons.
 * Relative coordinates are multiplied by the image size and rounded to pixels. New images take
 * their type from imageType. The package-private gray gives the luminance that ImageDiffUtil and
 * TransImageUtil also use.
 */
package com.valdanix.ai.util.image;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.RelativePointDto;
import com.valdanix.ai.commons.dto.RelativePosition;

import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

/**
 * 图片工具. 框和区域用相对坐标(0~1), 区域字符串为 "x1,y1;x2,y2;..."
 */
public class ImageUtil {

    /**
     * 亮度低于此值算黑色像素
     */
    public static final int BLACK_GRAY = 30;
    /**
     * 亮度高于此值算白色像素
     */
    public static final int WHITE_GRAY = 225;

    /**
     * 写文件, 目录不存在时创建
     */
    public static void imageToFile(BufferedImage image, String format, String path) throws IOException {
        File file = new File(path);
        // A bare file name has no parent, so no directory is created and the file is written
        // relative to the working directory.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ImageIO.write(image, format, file);
    }

    /**
     * jpg 的 base64(不带 "data:" 前缀)
     */
    public static String imageToBase64(BufferedImage image) {
        return Base64.getEncoder().encodeToString(imageToBytes(image));
    }

    public static BufferedImage base64ToImage(String base64) throws IOException {
        // The input must be plain base64; ImageIO.read returns null when the bytes are not a
        // readable image.
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    /**
     * jpg 字节
     */
    public static byte[] imageToBytes(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            // Wrapped so that callers such as imageToBase64 need no throws clause.
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * 按相对框截图(复制), 超出图片的部分截掉, 至少 1 像素
     */
    public static BufferedImage cut(BufferedImage image, Box box) {
        // Example on a 1920×1080 image with left 0.5, top 0.25, width 0.6, height 0.5: x = 960, y
        // = 270, w = 1152 clamped to 1920 − 960 = 960, and h = 540, giving a 960×540 crop.
        int x = clamp(Math.round(box.getLeft() * image.getWidth()), 0, image.getWidth() - 1);
        int y = clamp(Math.round(box.getTop() * image.getHeight()), 0, image.getHeight() - 1);
        int w = clamp(Math.round(box.getWidth() * image.getWidth()), 1, image.getWidth() - x);
        int h = clamp(Math.round(box.getHeight() * image.getHeight()), 1, image.getHeight() - y);
        BufferedImage result = new BufferedImage(w, h, imageType(image));
        Graphics2D g = result.createGraphics();
        // Drawing at (−x, −y) moves the chosen region to the origin; pixels beyond the new image's
        // bounds are dropped.
        g.drawImage(image, -x, -y, null);
        g.dispose();
        return result;
    }

    /**
     * 按多边形区域截图: 截取外接矩形, 多边形外的像素置黑; 返回截图及其在原图中的像素位置. 区域为空时返回原图
     */
    public static RelativePosition cutPolygen(BufferedImage image, String area) {
        if (StringUtils.isBlank(area)) {
            // The original image itself is returned, not a copy.
            return new RelativePosition(0, 0, image.getWidth(), image.getHeight(), image);
        }
        Polygon polygon = new Polygon();
        for (RelativePointDto p : getRelativePointListByStr(area)) {
            polygon.addPoint(Math.round(p.getX() * image.getWidth()), Math.round(p.getY() * image.getHeight()));
        }
        // The intersection cuts off any part outside the image; an area wholly outside gives an
        // empty rectangle, so the sizes below fall back to 1.
        Rectangle rect = polygon.getBounds().intersection(new Rectangle(image.getWidth(), image.getHeight()));
        int w = Math.max(rect.width, 1);
        int h = Math.max(rect.height, 1);
        BufferedImage result = new BufferedImage(w, h, imageType(image));
        Graphics2D g = result.createGraphics();
        // The polygon is moved into the cropped image's coordinates so the clip lines up with the
        // shifted drawing.
        polygon.translate(-rect.x, -rect.y);
        g.setClip(polygon);
        // Pixels outside the clip are not drawn and keep the new image's initial zero value.
        g.drawImage(image, -rect.x, -rect.y, null);
        g.dispose();
        return new RelativePosition(rect.x, rect.y, w, h, result);
    }

    /**
     * 缩放到 width x height; 宽或高不大于 0 时原样返回
     */
    public static BufferedImage adjustSize(BufferedImage image, int height, int width) {
        if (height <= 0 || width <= 0) {
            // The same instance comes back, not a copy.
            return image;
        }
        BufferedImage result = new BufferedImage(width, height, imageType(image));
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return result;
    }

    /**
     * 黑色、白色像素数: [黑, 白]
     */
    public static int[] getBlackWhiteCnt(BufferedImage image) {
        int[] cnt = new int[2];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int gray = gray(image, x, y);
                // Both bounds are strict: luminance 30 is not black and 225 is not white, and
                // values in between are not counted.
                if (gray < BLACK_GRAY) {
                    cnt[0]++;
                } else if (gray > WHITE_GRAY) {
                    cnt[1]++;
                }
            }
        }
        return cnt;
    }

    /**
     * "x1,y1;x2,y2;..." → 相对点列表
     */
    public static List<RelativePointDto> getRelativePointListByStr(String area) {
        List<RelativePointDto> list = new ArrayList<>();
        // Blank segments are skipped, so "0.1,0.2;0.5,0.2;" gives two points. A segment without
        // two numbers separated by a comma throws.
        for (String point : area.split(";")) {
            if (StringUtils.isBlank(point)) {
                continue;
            }
            String[] xy = point.split(",");
            list.add(new RelativePointDto(Float.valueOf(xy[0].trim()), Float.valueOf(xy[1].trim())));
        }
        return list;
    }

    /**
     * 点是否在多边形内(射线法), 落在边上算在内
     */
    public static boolean isPtInPoly(Point2D.Double point, List<Point2D.Double> polygon) {
        boolean inside = false;
        // j trails i, pairing each vertex with the previous one and the first with the last; an
        // empty list returns false.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Point2D.Double a = polygon.get(i);
            Point2D.Double b = polygon.get(j);
            // A point exactly on an edge returns at once, before the crossing test could count it
            // either way.
            if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, point.x, point.y) == 0) {
                return true;
            }
            // Toggles when the edge crosses the horizontal line through the point, to the right of
            // the point; the division is reached only when a.y and b.y differ. Example: square
            // (0,0),(2,0),(2,2),(0,2) with point (1,1): the edge at x=2 crosses at 2 > 1 and the
            // edge at x=0 at 0 < 1, so one toggle means inside.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * 像素亮度 0~255: 灰度图取原值(getRGB 会按线性灰度换算), 彩色图为 0.299R + 0.587G + 0.114B
     */
    static int gray(BufferedImage image, int x, int y) {
        if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return image.getRaster().getSample(x, y, 0);
        }
        int rgb = image.getRGB(x, y);
        // The cast truncates: pure red (255,0,0) gives 76.245, so 76.
        return (int) (((rgb >> 16) & 0xff) * 0.299 + ((rgb >> 8) & 0xff) * 0.587 + (rgb & 0xff) * 0.114);
    }

    /**
     * 新图沿用原图类型; 自定义、调色板类型用 TYPE_3BYTE_BGR
     */
    private static int imageType(BufferedImage image) {
        int type = image.getType();
        // TYPE_CUSTOM cannot be passed to the BufferedImage constructor, and drawing into a
        // palette type would reduce the colours to its palette.
        if (type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_BYTE_BINARY || type == BufferedImage.TYPE_BYTE_INDEXED) {
            return BufferedImage.TYPE_3BYTE_BGR;
        }
        return type;
    }

    private static int clamp(int val, int min, int max) {
        // If min exceeds max, min wins.
        return Math.max(min, Math.min(val, max));
    }
}
