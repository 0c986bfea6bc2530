/*
 * Platform lists are wrapped as {result, err, data}, while tenantId, projectId, picture classes,
 * uploads and file info come as {rc, err, ret}; labels gives a bare page map. Camera requests look
 * up the channel first and check credentials only after, so an unknown channel gets its not-found
 * code before any credential code. Frames are drawn fresh on each request, so two reads of the
 * same picture URL differ in time stamp and block position. Files are written under fileDir in one
 * folder per id, and posted results are kept in memory, at most 1000 per receiver name, oldest
 * dropped first.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Stand-in for the platform services under url.*, the file server, the camera platform (previewURLs,
 * manualCapture), the camera open platform (/api/lapp/device/capture) and the receivers of pushed results.
 *
 * Platform answers come from the data file (setting standin.data, read at every call; "${standin}" in it
 * stands for this stand-in's address):
 * <pre>
 * { "tenantId": "...",  "projectId": 1,
 *   "tenants": [ {"tenantId", "tenantName"} ],
 *   "pictureClasses": [ {"id", "code", "name", "scenarioName", "predictList": [ {"code", "name"} ]} ],
 *   "channels": [ VedioConfigDto JSON, plus "modelIds"/"modelSignIds" the channel uses ] }
 * </pre>
 * A channel of the camera platforms is found by its channelId (camera index code / device serial) and must
 * carry the appKey/appSecret or accessToken asked with. Its pictures and streams are generated frames.
 */
@RestController
public class PlatformStandIn {

    private static final int KEPT_PER_RECEIVER = 1000;

    @Value("${standin.data:stubs/standin-data.json}")
    private String dataFile;

    @Value("${standin.files:${java.io.tmpdir}/standin-files}")
    private String fileDir;

    private final Map<String, Deque<Map<String, Object>>> received = new ConcurrentHashMap<>();

    /** The data file, "${standin}" replaced by this stand-in's address. */
    public JSONObject data() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return JSON.parseObject(text.replace("${standin}", self()), Feature.OrderedField);
    }

    private static String self() {
        return ServletUriComponentsBuilder.fromCurrentContextPath().toUriString();
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Platform answer {result, err, data}. */
    private static Map<String, Object> platform(Object data) {
        return map("result", 0, "err", null, "data", data);
    }

    /** Result answer {rc, err, ret}. */
    static Map<String, Object> result(Object ret) {
        return map("rc", 0, "err", null, "ret", ret);
    }

    static Map<String, Object> failed(String err) {
        return map("rc", 1, "err", err, "ret", null);
    }

    private List<JSONObject> list(String key) throws IOException {
        JSONArray a = data().getJSONArray(key);
        return a == null ? new ArrayList<>() : a.toJavaList(JSONObject.class);
    }

    // ---------------------------------------------------------------- platform

    @GetMapping("/platform/tenants")
    public Map<String, Object> tenants() throws IOException {
        return platform(list("tenants"));
    }

    @GetMapping("/platform/tenantIds")
    public Map<String, Object> tenantIds() throws IOException {
        return platform(list("channels").stream().map(c -> c.getString("tenantId"))
                .filter(Objects::nonNull).distinct().collect(Collectors.toList()));
    }

    /** param: {"idList": [...]}, URL-encoded (once more by the caller's RestTemplate). */
    @GetMapping("/platform/tenantNames")
    public Map<String, Object> tenantNames(@RequestParam String param) throws IOException {
        while (param.startsWith("%")) {
            param = URLDecoder.decode(param, StandardCharsets.UTF_8);
        }
        Set<String> ids = new LinkedHashSet<>(JSON.parseObject(param).getJSONArray("idList").toJavaList(String.class));
        Map<String, Object> names = new LinkedHashMap<>();
        for (JSONObject t : list("tenants")) {
            if (ids.contains(t.getString("tenantId"))) {
                names.put(t.getString("tenantId"), t.getString("tenantName"));
            }
        }
        return platform(names);
    }

    @GetMapping("/platform/channels")
    public Map<String, Object> channels() throws IOException {
        return platform(list("channels"));
    }

    @GetMapping("/platform/tenantId")
    public Map<String, Object> tenantId() throws IOException {
        return result(data().getString("tenantId"));
    }

    @GetMapping("/platform/projectId")
    public Map<String, Object> projectId() throws IOException {
        return result(data().getLong("projectId"));
    }

    @GetMapping("/platform/pictureClasses")
    public Map<String, Object> pictureClasses() throws IOException {
        List<JSONObject> classes = list("pictureClasses");
        classes.forEach(c -> c.put("predictListJson", JSON.toJSONString(c.get("predictList"))));
        return result(classes);
    }

    /** The predict labels of every picture class, filtered by name parts, one page. */
    @GetMapping("/platform/labels")
    public Map<String, Object> labels(@RequestParam(required = false) String labelName,
                                      @RequestParam(required = false) String scenarioName,
                                      @RequestParam(defaultValue = "10") int size,
                                      @RequestParam(defaultValue = "1") int current) throws IOException {
        List<Map<String, Object>> all = new ArrayList<>();
        for (JSONObject c : list("pictureClasses")) {
            String scenario = c.getString("scenarioName") == null ? c.getString("name") : c.getString("scenarioName");
            JSONArray predicts = c.getJSONArray("predictList");
            for (int i = 0; predicts != null && i < predicts.size(); i++) {
                JSONObject p = predicts.getJSONObject(i);
                if ((labelName == null || p.getString("name").contains(labelName))
                        && (scenarioName == null || scenario.contains(scenarioName))) {
                    all.add(map("labelCode", p.getString("code"), "labelName", p.getString("name"),
                            "scenarioName", scenario, "pictureClassCode", c.getString("code")));
                }
            }
        }
        int from = Math.min(all.size(), Math.max(0, (current - 1) * size));
        return map("records", all.subList(from, Math.min(all.size(), from + size)), "total", all.size(),
                "size", size, "current", current);
    }

    /** The channels using a model (modelId=..) or model label (modelSignId=..). */
    @GetMapping("/platform/loadAiVideo")
    public Map<String, Object> loadAiVideo(@RequestParam(required = false) String modelId,
                                           @RequestParam(required = false) String modelSignId) throws IOException {
        List<Map<String, Object>> using = new ArrayList<>();
        for (JSONObject c : list("channels")) {
            JSONArray ids = c.getJSONArray(modelId != null ? "modelIds" : "modelSignIds");
            if (ids != null && ids.contains(modelId != null ? modelId : modelSignId)) {
                using.add(map("videoChannelId", c.getString("videoChannelId"), "channelName", c.getString("channelName")));
            }
        }
        return platform(using);
    }

    // ---------------------------------------------------------------- camera platforms and media

    private JSONObject channel(String channelId) throws IOException {
        return list("channels").stream().filter(c -> channelId != null && channelId.equals(c.getString("channelId")))
                .findFirst().orElse(null);
    }

    /** Camera platform: {cameraIndexCode} with appKey/appSecret headers; answers {code:"0", data}. */
    @PostMapping({"/api/video/v2/cameras/previewURLs", "/api/video/v1/cameras/previewURLs", "/api/video/v1/manualCapture"})
    public Map<String, Object> camera(@RequestBody JSONObject body, @RequestHeader(required = false) String appKey,
                                      @RequestHeader(required = false) String appSecret,
                                      HttpServletRequest request) throws IOException {
        String code = body.getString("cameraIndexCode");
        JSONObject c = channel(code);
        if (c == null) {
            return map("code", "0x02401003", "msg", "no camera " + code, "data", null);
        }
        if (!Objects.equals(c.getString("appKey"), appKey) || !Objects.equals(c.getString("appSecret"), appSecret)) {
            return map("code", "0x02401007", "msg", "wrong appKey or appSecret", "data", null);
        }
        if (request.getRequestURI().endsWith("manualCapture")) {
            return map("code", "0", "msg", "success", "data", map("picUrl", self() + "/media/frame/" + code + ".jpg"));
        }
        return map("code", "0", "msg", "success", "data", map("url", self() + "/media/stream/" + code));
    }

    /** Camera open platform: form deviceSerial, channelNo, accessToken; answers {code:"200", data:{picUrl}}. */
    @PostMapping("/api/lapp/device/capture")
    public Map<String, Object> ysCapture(@RequestParam String deviceSerial, @RequestParam(required = false) String channelNo,
                                         @RequestParam String accessToken) throws IOException {
        JSONObject c = channel(deviceSerial);
        if (c == null) {
            return map("code", "20002", "msg", "no device " + deviceSerial, "data", null);
        }
        if (!accessToken.equals(c.getString("accessToken"))) {
            return map("code", "10002", "msg", "accessToken wrong", "data", null);
        }
        return map("code", "200", "msg", "success", "data", map("picUrl", self() + "/media/frame/" + deviceSerial + ".jpg"));
    }

    /** One test picture of the camera: a coloured block moving over a dark ground, with name and time. */
    static BufferedImage frame(String code, long millis) {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 40, 40));
        g.fillRect(0, 0, 640, 360);
        int h = Math.abs(code.hashCode());
        g.setColor(Color.getHSBColor((h % 360) / 360f, 0.6f, 1f));
        g.fillRect((int) ((millis / 50 + h) % 560), 80 + h % 120, 80, 120);
        g.setColor(new Color(90, 90, 90));
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        g.drawString(code + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)), 8, 16);
        g.dispose();
        return img;
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    @GetMapping(value = "/media/frame/{code}", produces = MediaType.IMAGE_JPEG_VALUE)
    public byte[] mediaFrame(@PathVariable String code) throws IOException {
        return jpeg(frame(code.replaceFirst("\\.jpg$", ""), System.currentTimeMillis()));
    }

    /** The camera's stream: MJPEG over HTTP, 5 frames a second, until the client goes. */
    @GetMapping("/media/stream/{code}")
    public void mediaStream(@PathVariable String code, HttpServletResponse response) throws IOException, InterruptedException {
        response.setContentType("multipart/x-mixed-replace;boundary=frame");
        OutputStream out = response.getOutputStream();
        while (true) {
            byte[] jpg = jpeg(frame(code, System.currentTimeMillis()));
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(jpg);
            out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(200);
        }
    }

    // ---------------------------------------------------------------- file server

    private String store(String id, String fileName, byte[] bytes) throws IOException {
        if (!id.matches("[\\w.-]+")) {
            throw new IOException("bad file id " + id);
        }
        String name = fileName == null || fileName.isEmpty() ? id : Paths.get(fileName).getFileName().toString();
        Path dir = Paths.get(fileDir, id);
        Files.createDirectories(dir);
        Files.write(dir.resolve(name), bytes);
        return id;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Multipart: part "file", fields fileName, tenantId; answers Result with the new file id. */
    @PostMapping(value = {"/file/upload", "/file/limitedUpload", "/file/uploadMultipart"}, consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Map<String, Object> upload(@RequestParam("file") MultipartFile file,
                                      @RequestParam(required = false) String fileName) throws IOException {
        return result(store(newId(), fileName != null ? fileName : file.getOriginalFilename(), file.getBytes()));
    }

    /** JSON {fileName, tenantId, base64}. */
    @PostMapping(value = {"/file/upload", "/file/limitedUpload", "/file/uploadMultipart"}, consumes = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> uploadBase64(@RequestBody JSONObject body) throws IOException {
        String base64 = body.getString("base64");
        byte[] bytes = Base64.getMimeDecoder().decode(base64.substring(base64.indexOf(',') + 1));
        return result(store(newId(), body.getString("fileName"), bytes));
    }

    /** Multipart, each part named by its file id; answers Result with the ids stored. */
    @PostMapping("/file/batchUpload")
    public Map<String, Object> batchUpload(MultipartHttpServletRequest request) throws IOException {
        List<String> ok = new ArrayList<>();
        for (Map.Entry<String, MultipartFile> e : request.getFileMap().entrySet()) {
            ok.add(store(e.getKey(), e.getValue().getOriginalFilename(), e.getValue().getBytes()));
        }
        return result(ok);
    }

    private Path stored(String id) throws IOException {
        Path dir = Paths.get(fileDir, id);
        if (!id.matches("[\\w.-]+") || !Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.findFirst().orElse(null);
        }
    }

    @GetMapping("/file/download/{id}")
    public ResponseEntity<FileSystemResource> download(@PathVariable String id) throws IOException {
        Path file = stored(id);
        if (file == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaTypeFactory.getMediaType(file.toString()).orElse(MediaType.APPLICATION_OCTET_STREAM))
                .body(new FileSystemResource(file));
    }

    @GetMapping("/file/info/{id}")
    public Map<String, Object> info(@PathVariable String id) throws IOException {
        Path file = stored(id);
        return file == null ? failed("no file " + id)
                : result(map("id", id, "fileName", file.getFileName().toString(), "size", Files.size(file)));
    }

    // ---------------------------------------------------------------- receivers

    /** Keeps what arrives (the latest 1000 per name); answers success both as RestResultDto and as Result. */
    @PostMapping("/receive/{name}")
    public Map<String, Object> receive(@PathVariable String name, @RequestBody(required = false) String body,
                                       @RequestHeader(value = "Content-Type", required = false) String contentType) {
        Object parsed = body;
        try {
            parsed = body == null ? null : JSON.parse(body);
        } catch (Exception e) {
            // kept as text
        }
        Deque<Map<String, Object>> box = received.computeIfAbsent(name, k -> new ConcurrentLinkedDeque<>());
        box.addLast(map("time", System.currentTimeMillis(), "contentType", contentType, "body", parsed));
        while (box.size() > KEPT_PER_RECEIVER) {
            box.pollFirst();
        }
        return map("result", 0, "rc", 0, "msg", "received");
    }

    @GetMapping("/receive/{name}")
    public Object receivedBy(@PathVariable String name) {
        return received.getOrDefault(name, new ConcurrentLinkedDeque<>());
    }

    @GetMapping("/receive")
    public Map<String, Integer> receivedCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        received.forEach((k, v) -> counts.put(k, v.size()));
        return counts;
    }
}
