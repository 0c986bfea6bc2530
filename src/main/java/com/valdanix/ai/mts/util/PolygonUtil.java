/*
 * Computes how much boxes and polygons overlap, with all inputs in relative coordinates (fractions
 * of the frame). iou compares two boxes exactly. intersectOverBox scales the polygon and box onto
 * a fixed 1920x1080 pixel grid and counts the integer grid points inside the polygon. The other
 * helpers turn boxes or point lists into oriented, doubly linked vertex rings, compute signed
 * shoelace area and intersect two lines.
 */
package com.valdanix.ai.mts.util;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.RelativePointDto;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PolygonUtil {

    /**
     * Pixel grid that relative coordinates are scaled onto; the number of sample points in
     * intersectOverBox grows with it.
     */
    private static final int IMAGE_WIDTH = 1920;
    private static final int IMAGE_HEIGHT = 1080;


    public static double iou(Box source, Box desc) {

        double leftColumnMax = Math.max(source.getLeft(), desc.getLeft());
        double rightColumnMin = Math.min(source.getLeft() + source.getWidth(), desc.getLeft() + desc.getWidth());
        double upRowMax = Math.max(source.getTop(), desc.getTop());
        double downRowMin = Math.min(source.getTop() + source.getHeight(), desc.getTop() + desc.getHeight());
        // Edges that only touch count as no overlap: boxes spanning 0–0.5 and 0.5–1 give
        // leftColumnMax == rightColumnMin and return 0.
        if (leftColumnMax >= rightColumnMin || downRowMin <= upRowMax) {
            return 0;
        } else {
            double s1 = source.getWidth() * source.getHeight();
            double s2 = desc.getWidth() * desc.getHeight();
            final double sCross = (downRowMin - upRowMax) * (rightColumnMin - leftColumnMax);
            // Example: two 0.2x0.2 boxes offset by 0.1 horizontally overlap 0.1*0.2 = 0.02, with
            // union 0.04 + 0.04 - 0.02 = 0.06, giving IoU ≈ 0.333. The epsilon only nudges the
            // denominator.
            return sCross / (s1 + s2 - sCross + 1e-16);
        }

    }

    public static double intersectOverBox(List<RelativePointDto> points, Box box) {

        List<Point2D.Double> pts = points.stream().map(p -> transfer(IMAGE_WIDTH, IMAGE_HEIGHT, p)).collect(Collectors.toList());
        // ceil on the start and floor on the end keep whole pixel coordinates inside the box. For
        // example, left 0.1 and width 0.2 give startX 192 and endX 576.
        int startX = (int) Math.ceil(box.getLeft() * (IMAGE_WIDTH));
        int startY = (int) Math.ceil(box.getTop() * (IMAGE_HEIGHT));
        int endX = (int) Math.floor((box.getLeft() + box.getWidth()) * (IMAGE_WIDTH));
        int endY = (int) Math.floor((box.getTop() + box.getHeight()) * (IMAGE_HEIGHT));
        Integer count = 0;
        // Both bounds are inclusive, so a box lying fully inside the polygon can yield up to
        // (w+1)(h+1) samples against an area of w*h.
        for (int x = startX; x <= endX; x++) {
            for (int y = startY; y <= endY; y++) {
                if (ImageUtil.isPtInPoly(new Point2D.Double(x, y), pts)) {
                    count++;
                }
            }
        }
        // The divisor uses the unrounded pixel size of the box. A box with zero width or height
        // gives a zero divisor.
        double areaOfBox = (box.getWidth() * IMAGE_WIDTH) * (box.getHeight() * IMAGE_HEIGHT);
        return count / areaOfBox;
    }

    /**
     * Converts a relative point to pixels, e.g. (0.5, 0.5) becomes (960, 540).
     */
    private static Point2D.Double transfer(int width, int height, RelativePointDto relativePointDto) {
        return new Point2D.Double(relativePointDto.getX().doubleValue() * width, relativePointDto.getY().doubleValue() * height);
    }

    /**
     * Builds one ring of CPoints tagged with polygonId. If the signed area is negative it reverses
     * the ring, so the stored order always has positive shoelace area. It appends the ring to the
     * shared pts list, links neighbours, and returns the unsigned area.
     */
    private static double addPoints(List<CPoint> pts, int polygonId, List<RelativePointDto> points) {

        List<CPoint> polygon = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            polygon.add(new CPoint(polygonId, points.get(i).getX(), points.get(i).getY()));
        }

        double area = area(polygon);
        if (area < 0) {
            Collections.reverse(polygon);
        }

        pts.addAll(polygon);
        int polygonSize = polygon.size();
        // j trails i, so the first pass links the last vertex to the first and closes the ring.
        // Linking happens after any reversal, so prev/next follow the positive-area order.
        for (int i = 0, j = polygonSize - 1; i < polygonSize; j = i++) {
            polygon.get(i).prev = polygon.get(j);
            polygon.get(j).next = polygon.get(i);
        }
        return Math.abs(area);
    }

    /**
     * Corners are added top-left, top-right, bottom-right, bottom-left.
     */
    private static void addPoints(List<CPoint> pts, int polygonId, Box box) {

        List<RelativePointDto> points = new ArrayList<>();
        points.add(new RelativePointDto(box.getLeft(), box.getTop()));
        points.add(new RelativePointDto(box.getLeft() + box.getWidth(), box.getTop()));
        points.add(new RelativePointDto(box.getLeft() + box.getWidth(), box.getTop() + box.getHeight()));
        points.add(new RelativePointDto(box.getLeft(), box.getTop() + box.getHeight()));

        addPoints(pts, polygonId, points);
    }

    static class CPoint extends Point2D.Double {
        int id;
        double theta;
        CPoint prev, next;

        public CPoint(int id, double x, double y) {
            super(x, y);
            this.id = id;
            // atan2 returns values in (-π, π]; negative angles are shifted into [0, 2π), so -π/2
            // becomes 3π/2.
            theta = Math.atan2(y, x);
            if (theta < 0) {
                theta = 2 * Math.PI + theta;
            }
        }

    }

    /**
     * Shoelace formula over the closed ring. For the unit square (0,0),(1,0),(1,1),(0,1) the terms
     * are 0, 0, 1 and 1, which gives 2/2 = 1. Reversing the order flips the sign, and an empty
     * list gives 0.
     */
    static double area(List<? extends Point2D> poly) {
        double area = 0;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            area += poly.get(j).getX() * poly.get(i).getY() - poly.get(i).getX() * poly.get(j).getY();
        }
        return area / 2;
    }

    /**
     * Intersects the infinite lines through p1-p2 and p3-p4, not the segments, so the point may
     * lie outside both. Parallel lines give delta 0, and the coordinates come out infinite or NaN.
     */
    static Point2D intersect(Point2D p1, Point2D p2, Point2D p3, Point2D p4) {
        // Line AB represented as a1x + b1y = c1
        double a1 = p2.getY() - p1.getY();
        double b1 = p1.getX() - p2.getX();
        double c1 = a1 * p1.getX() + b1 * p1.getY();

        // Line CD represented as a2x + b2y = c2
        double a2 = p4.getY() - p3.getY();
        double b2 = p3.getX() - p4.getX();
        double c2 = a2 * p3.getX() + b2 * p3.getY();

        double delta = a1 * b2 - a2 * b1;

        // Cramer's rule solves the two line equations.
        return new Point2D.Double((b2 * c1 - b1 * c2) / delta, (a1 * c2 - a2 * c1) / delta);
    }

}
