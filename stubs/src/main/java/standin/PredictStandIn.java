/*
 * Both /tss/predict forms decode the image and pass it to the private predict with
 * handlerTypeCode, the picture class and the param object. That method switches on handlerTypeCode
 * and answers failed for an unreadable image or an unknown type. Labels are read from
 * PlatformStandIn's data file on every call, in predictList order. The object-style types share
 * regions(), which keeps at most the 10 regions of highest contrast, most contrasting first. The
 * grid, dataRecognize, beltDetection and foreignDetection types first narrow the image to areas
 * from param, and fall back to the whole image when no points are given. Output images go back as
 * plain base64 JPEG; decode skips anything up to a first comma in what it receives.
 */
package standin;

import static standin.PlatformStandIn.map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in for the prediction service (url.tss.predict) and the image services (url.tss.contour.getContour,
 * url.tss.color.depth.convertToGray / convert). No model: each answer is computed from the image received.
 * The image is split in a 16x16 grid of cells; cells whose brightness stands out from the whole make up the
 * "objects" (bounding boxes in 0..1 of the image); a brightness picks one of the picture class's predict
 * labels (data file; a class not there has its own code as only label): the darkest part of 0..1 the first
 * label, the brightest the last. Answers are Result {rc, err, ret} in the shape each handler reads.
 */
@RestController
public class PredictStandIn {

    private static final int GRID = 16;

    @Autowired
    private PlatformStandIn platform;

    /** JSON form: {image (base64 jpg), handlerTypeCode, algorithmCode, pictureClassCode, param}. */
    @PostMapping(value = "/tss/predict", consumes = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> predict(@RequestBody JSONObject body) throws IOException {
        return predict(decode(body.getString("image")), body.getString("handlerTypeCode"),
                body.getString("pictureClassCode"), body.get("param"));
    }

    /** Multipart form: handlerTypeCode, algorithmCode, pictureClassCode, param (JSON text), image (file). */
    @PostMapping(value = "/tss/predict", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Map<String, Object> predict(@RequestParam String handlerTypeCode, @RequestParam(required = false) String pictureClassCode,
                                       @RequestParam(required = false) String param,
                                       @RequestParam("image") MultipartFile image) throws IOException {
        return predict(ImageIO.read(new ByteArrayInputStream(image.getBytes())), handlerTypeCode, pictureClassCode,
                param == null ? null : JSON.parse(param));
    }

    /** {image}: the image's edges (brightness gradient), as base64. */
    @PostMapping("/tss/contour/getContour")
    public Map<String, Object> contour(@RequestBody JSONObject body) throws IOException {
        BufferedImage in = decode(body.getString("image"));
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 1; y < in.getHeight() - 1; y++) {
            for (int x = 1; x < in.getWidth() - 1; x++) {
                double gx = lum(in.getRGB(x + 1, y)) - lum(in.getRGB(x - 1, y));
                double gy = lum(in.getRGB(x, y + 1)) - lum(in.getRGB(x, y - 1));
                int v = (int) Math.min(255, Math.hypot(gx, gy) * 255);
                out.setRGB(x, y, v << 16 | v << 8 | v);
            }
        }
        return PlatformStandIn.result(encode(out));
    }

    /** {image, level}: grey in level steps. */
    @PostMapping("/tss/color/depth/convertToGray")
    public Map<String, Object> convertToGray(@RequestBody JSONObject body) throws IOException {
        return depth(body, true);
    }

    /** {image, level}: each colour channel in level steps. */
    @PostMapping("/tss/color/depth/convert")
    public Map<String, Object> convert(@RequestBody JSONObject body) throws IOException {
        return depth(body, false);
    }

    private Map<String, Object> depth(JSONObject body, boolean gray) throws IOException {
        BufferedImage in = decode(body.getString("image"));
        int level = Math.max(2, body.getIntValue("level"));
        BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < in.getHeight(); y++) {
            for (int x = 0; x < in.getWidth(); x++) {
                int rgb = in.getRGB(x, y);
                int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
                if (gray) {
                    r = g = b = (int) (lum(rgb) * 255);
                }
                out.setRGB(x, y, step(r, level) << 16 | step(g, level) << 8 | step(b, level));
            }
        }
        return PlatformStandIn.result(encode(out));
    }

    private static int step(int v, int level) {
        return Math.round(Math.round(v * (level - 1) / 255f) * 255f / (level - 1));
    }

    // ---------------------------------------------------------------- prediction

    private Map<String, Object> predict(BufferedImage img, String type, String pictureClassCode, Object param) throws IOException {
        if (img == null) {
            return PlatformStandIn.failed("image unreadable");
        }
        List<String> labels = labels(pictureClassCode);
        JSONObject p = param instanceof Map ? JSON.parseObject(JSON.toJSONString(param)) : new JSONObject();
        Rectangle whole = new Rectangle(0, 0, img.getWidth(), img.getHeight());
        switch (String.valueOf(type)) {
            case "classify": {
                double b = mean(img, whole);
                List<Map<String, Object>> out = new ArrayList<>();
                for (int i = 0; i < labels.size(); i++) {
                    double c = Math.max(0.01, 1 - labels.size() * Math.abs(b - (i + 0.5) / labels.size()));
                    out.add(map("label", labels.get(i), "confidence", round(c)));
                }
                return PlatformStandIn.result(out);
            }
            case "objectDetection":
            case "faceFeature":
            case "humanPose":
            case "ocrDetection":
            case "faceRecognize": {
                List<Map<String, Object>> out = new ArrayList<>();
                List<Region> regions = regions(img, whole);
                for (int k = 0; k < regions.size(); k++) {
                    out.add(object(type, regions.get(k), k, labels, img));
                }
                return PlatformStandIn.result(out);
            }
            case "grid":
                return PlatformStandIn.result(grid(img, p, labels));
            case "dataRecognize": {
                List<Double> values = new ArrayList<>();
                JSONArray areas = p.getJSONArray("areaList");
                if (areas == null || areas.isEmpty()) {
                    values.add(round(mean(img, whole) * 100));
                }
                for (int i = 0; areas != null && i < areas.size(); i++) {
                    JSONObject a = areas.getJSONObject(i);
                    double v = mean(img, bounds(img, a.getJSONArray("pointList")));
                    double k = a.getDouble("paramK") == null ? 1 : a.getDouble("paramK");
                    double b = a.getDouble("paramB") == null ? 0 : a.getDouble("paramB");
                    values.add(round(k * v * 100 + b));
                }
                return PlatformStandIn.result(map("dataValList", values));
            }
            case "beltDetection":
                return PlatformStandIn.result(pick(labels, mean(img, quadrilateral(img, p))));
            case "foreignDetection":
                return PlatformStandIn.result(foreign(img, quadrilateral(img, p)));
            default:
                return PlatformStandIn.failed("unsupported handlerTypeCode " + type);
        }
    }

    private List<String> labels(String pictureClassCode) throws IOException {
        List<String> labels = new ArrayList<>();
        JSONArray classes = platform.data().getJSONArray("pictureClasses");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            JSONObject c = classes.getJSONObject(i);
            JSONArray predicts = c.getJSONArray("predictList");
            if (c.getString("code").equals(pictureClassCode) && predicts != null) {
                predicts.forEach(o -> labels.add(((JSONObject) o).getString("code")));
            }
        }
        if (labels.isEmpty()) {
            labels.add(String.valueOf(pictureClassCode));
        }
        return labels;
    }

    private static String pick(List<String> labels, double brightness) {
        return labels.get(Math.min(labels.size() - 1, (int) (brightness * labels.size())));
    }

    /** A detected object in the shape of DetectedObj, FaceRecognizeObj, DetectedHumanPose or OcrDetectionObj. */
    private static Map<String, Object> object(String type, Region r, int k, List<String> labels, BufferedImage img) {
        double w = img.getWidth(), h = img.getHeight();
        Map<String, Object> box = map("left", round(r.box.x / w), "top", round(r.box.y / h),
                "width", round(r.box.width / w), "height", round(r.box.height / h));
        List<Double> feature = List.of(round(r.mean), round(r.red), round(r.green), round(r.blue),
                round(r.box.width / w), round(r.box.height / h));
        if ("faceRecognize".equals(type)) {
            return map("box", box, "code", feature, "faceId", "face-" + Integer.toHexString(feature.hashCode()));
        }
        String label = pick(labels, r.mean);
        Map<String, Object> o = map("label", label, "labelId", label + "_" + k, "labelVal", label,
                "score", round(Math.min(0.99, 0.5 + r.contrast)), "box", box, "wholeArea", false);
        if ("faceFeature".equals(type)) {
            o.put("info", map("feature", feature));
        } else if ("humanPose".equals(type)) {
            double x = (double) box.get("left"), y = (double) box.get("top"), bw = (double) box.get("width"), bh = (double) box.get("height");
            o.put("info", map("keypoints", List.of(List.of(round(x + bw / 2), y), List.of(x, round(y + bh / 2)),
                    List.of(round(x + bw), round(y + bh / 2)), List.of(x, round(y + bh)), List.of(round(x + bw), round(y + bh)))));
        } else if ("ocrDetection".equals(type)) {
            o.put("carNumber", String.format("A%05d", ((int) (r.red * 255) * 391 + (int) (r.green * 255) * 17 + (int) (r.blue * 255)) % 100000));
        }
        return o;
    }

    /** param GridConfig {gridCount {columnCount, rowCount}, area "x1,y1;.." in 0..1}: cells counted by label. */
    private static List<Map<String, Object>> grid(BufferedImage img, JSONObject config, List<String> labels) {
        JSONObject count = config.getJSONObject("gridCount");
        int cols = count == null || count.getInteger("columnCount") == null ? 4 : Math.max(1, count.getIntValue("columnCount"));
        int rows = count == null || count.getInteger("rowCount") == null ? 4 : Math.max(1, count.getIntValue("rowCount"));
        Rectangle area = new Rectangle(0, 0, img.getWidth(), img.getHeight());
        String text = config.getString("area");
        if (text != null && !text.trim().isEmpty()) {
            JSONArray points = new JSONArray();
            for (String xy : text.split(";")) {
                String[] v = xy.split(",");
                points.add(map("x", Double.parseDouble(v[0].trim()) * img.getWidth(), "y", Double.parseDouble(v[1].trim()) * img.getHeight()));
            }
            area = bounds(img, points);
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        labels.forEach(l -> counts.put(l, 0));
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                Rectangle cell = new Rectangle(area.x + area.width * c / cols, area.y + area.height * r / rows,
                        Math.max(1, area.width / cols), Math.max(1, area.height / rows));
                counts.merge(pick(labels, mean(img, cell)), 1, Integer::sum);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        counts.forEach((l, n) -> out.add(map("label", l, "count", n)));
        return out;
    }

    /** The largest object inside the belt area as BeltForeignObj, or null when there is none. */
    private static Map<String, Object> foreign(BufferedImage img, Rectangle area) {
        List<Region> regions = regions(img, area);
        if (regions.isEmpty()) {
            return null;
        }
        Rectangle b = regions.stream().max(Comparator.comparingInt(r -> r.box.width * r.box.height)).get().box;
        BufferedImage drawn = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = drawn.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(3));
        g.drawRect(b.x, b.y, b.width, b.height);
        g.dispose();
        int[][] points = {{b.x, b.y}, {b.x + b.width, b.y}, {b.x + b.width, b.y + b.height}, {b.x, b.y + b.height}};
        return map("image", encode(drawn), "areaPoints", points,
                "areaRatio", round((double) b.width * b.height / ((double) area.width * area.height)));
    }

    // ---------------------------------------------------------------- image statistics

    private static final class Region {
        Rectangle box;
        double mean, red, green, blue, contrast;
    }

    /** Connected cells of the area's 16x16 grid whose brightness differs from the area's by more than max(0.15, 1.5 sd). */
    private static List<Region> regions(BufferedImage img, Rectangle area) {
        double[][] cell = new double[GRID][GRID];
        double sum = 0, sq = 0;
        for (int r = 0; r < GRID; r++) {
            for (int c = 0; c < GRID; c++) {
                cell[r][c] = mean(img, cellOf(area, r, c));
                sum += cell[r][c];
                sq += cell[r][c] * cell[r][c];
            }
        }
        double m = sum / (GRID * GRID);
        double limit = Math.max(0.15, 1.5 * Math.sqrt(Math.max(0, sq / (GRID * GRID) - m * m)));
        boolean[][] seen = new boolean[GRID][GRID];
        List<Region> out = new ArrayList<>();
        for (int r = 0; r < GRID; r++) {
            for (int c = 0; c < GRID; c++) {
                if (seen[r][c] || Math.abs(cell[r][c] - m) <= limit) {
                    continue;
                }
                Rectangle box = null;
                List<int[]> todo = new ArrayList<>();
                todo.add(new int[]{r, c});
                seen[r][c] = true;
                while (!todo.isEmpty()) {
                    int[] rc = todo.remove(todo.size() - 1);
                    Rectangle one = cellOf(area, rc[0], rc[1]);
                    box = box == null ? one : box.union(one);
                    for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        int rr = rc[0] + d[0], cc = rc[1] + d[1];
                        if (rr >= 0 && rr < GRID && cc >= 0 && cc < GRID && !seen[rr][cc] && Math.abs(cell[rr][cc] - m) > limit) {
                            seen[rr][cc] = true;
                            todo.add(new int[]{rr, cc});
                        }
                    }
                }
                Region region = new Region();
                region.box = box;
                double[] rgb = rgb(img, box);
                region.red = rgb[0];
                region.green = rgb[1];
                region.blue = rgb[2];
                region.mean = mean(img, box);
                region.contrast = Math.abs(region.mean - m);
                out.add(region);
            }
        }
        out.sort(Comparator.comparingDouble((Region x) -> -x.contrast));
        return out.subList(0, Math.min(10, out.size()));
    }

    private static Rectangle cellOf(Rectangle area, int r, int c) {
        int x0 = area.x + area.width * c / GRID, x1 = area.x + area.width * (c + 1) / GRID;
        int y0 = area.y + area.height * r / GRID, y1 = area.y + area.height * (r + 1) / GRID;
        return new Rectangle(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
    }

    private static double lum(int rgb) {
        return (0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255)) / 255;
    }

    /** Mean brightness (0..1) of a rectangle, every second pixel. */
    private static double mean(BufferedImage img, Rectangle r) {
        Rectangle in = r.intersection(new Rectangle(0, 0, img.getWidth(), img.getHeight()));
        double sum = 0;
        int n = 0;
        for (int y = in.y; y < in.y + in.height; y += 2) {
            for (int x = in.x; x < in.x + in.width; x += 2) {
                sum += lum(img.getRGB(x, y));
                n++;
            }
        }
        return n == 0 ? 0 : sum / n;
    }

    private static double[] rgb(BufferedImage img, Rectangle r) {
        double[] sum = new double[3];
        int n = 0;
        for (int y = r.y; y < r.y + r.height && y < img.getHeight(); y += 2) {
            for (int x = r.x; x < r.x + r.width && x < img.getWidth(); x += 2) {
                int rgb = img.getRGB(x, y);
                sum[0] += (rgb >> 16 & 255) / 255.0;
                sum[1] += (rgb >> 8 & 255) / 255.0;
                sum[2] += (rgb & 255) / 255.0;
                n++;
            }
        }
        for (int i = 0; i < 3 && n > 0; i++) {
            sum[i] /= n;
        }
        return sum;
    }

    /** Bounding rectangle of pixel points [{x, y}], or the whole image when there are none. */
    private static Rectangle bounds(BufferedImage img, JSONArray points) {
        if (points == null || points.isEmpty()) {
            return new Rectangle(0, 0, img.getWidth(), img.getHeight());
        }
        Rectangle r = null;
        for (int i = 0; i < points.size(); i++) {
            JSONObject p = points.getJSONObject(i);
            Rectangle one = new Rectangle((int) p.getDoubleValue("x"), (int) p.getDoubleValue("y"), 1, 1);
            r = r == null ? one : r.union(one);
        }
        return r;
    }

    /** param {quadrilateral {topLeft, topRight, bottomRight, bottomLeft}} in pixels, bounded. */
    private static Rectangle quadrilateral(BufferedImage img, JSONObject param) {
        JSONObject q = param.getJSONObject("quadrilateral");
        JSONArray points = new JSONArray();
        if (q != null) {
            for (String k : new String[]{"topLeft", "topRight", "bottomRight", "bottomLeft"}) {
                if (q.getJSONObject(k) != null) {
                    points.add(q.getJSONObject(k));
                }
            }
        }
        return bounds(img, points);
    }

    // ---------------------------------------------------------------- helpers

    private static BufferedImage decode(String base64) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64.substring(base64.indexOf(',') + 1))));
    }

    private static String encode(BufferedImage img) {
        try {
            return Base64.getEncoder().encodeToString(PlatformStandIn.jpeg(img));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double round(double v) {
        return Math.round(v * 1000) / 1000.0;
    }
}
