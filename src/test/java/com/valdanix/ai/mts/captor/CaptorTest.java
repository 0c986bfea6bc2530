package com.valdanix.ai.mts.captor;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.valdanix.ai.base.model.mongo.Pic;
import com.valdanix.ai.commons.constants.PicTypeEnum;
import com.valdanix.ai.commons.dto.ChannelMsgDto;
import com.valdanix.ai.commons.dto.HandlerTreeDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.AbstractMtsTest;
import com.valdanix.ai.mts.cache.VideoRunningCache;
import com.valdanix.ai.mts.config.MtsFileConfig;
import com.valdanix.ai.mts.service.IMtsMonitorService;
import com.valdanix.ai.mts.util.YsPlatApiUtil;
import com.valdanix.util.redis.ICentralCacheService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

/**
 * Captors started as the sync task starts a channel ({@link IMtsMonitorService#startListen}) on the
 * stand-in's cameras: frames reach the channel's tree, and the captors' side outputs (snapshot,
 * heartbeat, channel alarm, GRAB_NO_FRAME).
 */
class CaptorTest extends AbstractMtsTest {

    @Autowired
    private IMtsMonitorService monitorService;

    @Autowired
    private VideoRunningCache videoRunningCache;

    @Autowired
    private ICentralCacheService ccs;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private MtsFileConfig fileConfig;

    /**
     * Base's HTTP address, used to post channel debug settings.
     */
    @Value("${base}")
    private String base;

    @ParameterizedTest
    @CsvSource({"stream,,cam-gate", "platStream,false,cam-belt", "platStream,true,cam-belt",
            "platStreamV1,false,cam-store", "platStreamV1,true,cam-store", "platStreamJavaCV,,cam-dock",
            "platHttp,,cam-dock", "ysHttp,,ys-office"})
    void framesReachTheTree(String captureType, Boolean keepAlive, String camera) throws Exception {
        String receiver = "captor-" + System.nanoTime();
        VedioConfigDto c = channel(captureType, camera, grayscale(receiver));
        c.setKeepAlive(keepAlive);
        // startListen starts the captor; the finally block stops it even when an assertion fails.
        monitorService.startListen(c);
        try {
            // Any kept body counts, because the receiver name is unique to this run.
            JSONObject result = await(20, () -> first(receiver, r -> true));
            assertThat(result).isNotNull();
            assertThat(result.getString("channelId")).isEqualTo(c.getVideoChannelId());
            assertThat(result.getString("fileId")).isNotBlank();
        } finally {
            stop(c);
        }
    }

    @Test
    void channelDebugSwitchesTheLocalPictureStore() throws Exception {
        VedioConfigDto c = channel("stream", "cam-gate", grayscale("debug-" + System.nanoTime()));
        // Local pictures are expected under images/<video channel id>, relative to the working
        // directory.
        File dir = new File("images", c.getVideoChannelId());
        // A mutable copy, because the same map is posted again with the flag turned off.
        Map<String, Object> debug = new HashMap<>(Map.of("channelId", c.getVideoChannelId(), "enableImageStore", true));
        rest.postForObject(base + "/channelDebug/save", debug, String.class);
        // Each save is followed by a sync run before the picture store is checked.
        mtsSync.doJob();
        monitorService.startListen(c);
        try {
            // dir.list() is null while the folder is missing; the ternary gives null instead of
            // false so that await keeps polling.
            assertThat(await(20, () -> dir.list() != null && dir.list().length > 0 ? true : null)).isTrue();
            debug.put("enableImageStore", false);
            rest.postForObject(base + "/channelDebug/save", debug, String.class);
            mtsSync.doJob();
            // The count taken after switching off must not grow over the next second.
            int stored = dir.list().length;
            Thread.sleep(1000);
            assertThat(dir.list()).hasSize(stored);
        } finally {
            stop(c);
            // Removes the pictures this test wrote.
            FileSystemUtils.deleteRecursively(dir);
        }
    }

    @Test
    void snapshotOnFirstCaptureAndNewPicVersion() throws Exception {
        String receiver = "snapshot-" + System.nanoTime();
        VedioConfigDto c = channel("platHttp", "cam-dock", grayscale(receiver));
        // On a fresh channel with pic version 3, the first capture is expected to take one
        // snapshot and store the version under the channel's key.
        c.setPicVersion(3);
        monitorService.startListen(c);
        try {
            assertThat(await(20, () -> snapshots(c, 1))).hasSize(1);
            assertThat(snapshots(c, 1).get(0).getFileId()).isNotBlank();
            assertThat(ccs.getObject("ai:mts:pic:version:" + c.getVideoChannelId(), Integer.class)).isEqualTo(3);
            // the captor's picture download leaves the process's other https connections checked
            assertThat(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", null)).isFalse();
            // later frames take no snapshot
            await(20, () -> JSON.parseArray(rest.getForObject(receiver(receiver), String.class)).size() > 3 ? true : null);
            // Still one snapshot after more than three deliveries.
            assertThat(snapshots(c, 1)).hasSize(1);

            // copy is shallow, so nested objects stay shared with c; only the top-level pic
            // version changes here.
            VedioConfigDto newVersion = copy(c);
            newVersion.setPicVersion(4);
            // A raised pic version sent through updateConfig takes a second snapshot while the
            // captor keeps running.
            monitorService.updateConfig(newVersion);
            assertThat(await(20, () -> snapshots(c, 2))).hasSize(2);
            assertThat(videoRunningCache.isVideoRunning(c.getVideoChannelId())).isTrue();

            // another camera: the captor ends
            VedioConfigDto otherCamera = copy(newVersion);
            // A different camera id on update ends the running captor instead of moving it to that
            // camera.
            otherCamera.setChannelId("cam-yard");
            monitorService.updateConfig(otherCamera);
            // The ternary is inverted here: null while the captor still runs, true once it has
            // left.
            assertThat(await(20, () -> videoRunningCache.isVideoRunning(c.getVideoChannelId()) ? null : true)).isTrue();
        } finally {
            stop(c);
        }
    }

    @Test
    void oneCaptorHoldsTheHeartbeatAndStopsWhenAnotherOwnerHoldsIt() throws Exception {
        VedioConfigDto c = channel("ysHttp", "ys-office", grayscale("heartbeat-" + System.nanoTime()));
        String ch = c.getVideoChannelId();
        // The central cache key that holds the channel's heartbeat owner.
        String key = "ai:mts:channel:" + ch;
        monitorService.startListen(c);
        try {
            assertThat(await(20, () -> ccs.getObject(key, ChannelMsgDto.class))).isNotNull();
            // The uuid of the captor that holds the heartbeat.
            String uuid = ccs.getObject(key, ChannelMsgDto.class).getUuid();
            // a second start of the running channel starts no second captor
            monitorService.startListen(c);
            Thread.sleep(1500);
            // Running captors are grouped under videoChannelId:channelName and keyed by captor
            // uuid.
            Map<String, ?> running = (Map<String, ?>) videoRunningCache.getAll().get(ch + ":" + c.getChannelName());
            // Only the first uuid is present, and the owner in the cache is unchanged after the
            // second start.
            assertThat(running.keySet()).containsExactly(uuid);
            assertThat(ccs.getObject(key, ChannelMsgDto.class).getUuid()).isEqualTo(uuid);
        } finally {
            stop(c);
        }
        // Ending the owning captor removed its heartbeat key.
        assertThat(ccs.getObject(key, ChannelMsgDto.class)).isNull();

        // Started directly, so that its heartbeat timing field can be reset below.
        YsPlatHttpCaptor captor = new YsPlatHttpCaptor(ch);
        new Thread(captor).start();
        assertThat(await(20, () -> videoRunningCache.isVideoRunning(ch) ? true : null)).isTrue();
        // Writes another owner into the key, as a captor elsewhere would.
        ccs.putObject(key, new ChannelMsgDto("other-server", ch, System.currentTimeMillis(), "other-owner"));
        // the captor checks its heartbeat each minute: make that minute over
        ReflectionTestUtils.setField(captor, "lastHeartBeatSentTime", 0L);
        try {
            assertThat(await(20, () -> videoRunningCache.isVideoRunning(ch) ? null : true)).isTrue();
            // The captor leaves without overwriting or removing the other owner's entry.
            assertThat(ccs.getObject(key, ChannelMsgDto.class).getUuid()).isEqualTo("other-owner");
        } finally {
            stop(c);
            // Removes the key written for the other owner.
            ccs.removeObject(key);
        }
    }

    @Test
    void noFrameReachesEarlyWarning() throws Exception {
        String receiver = "noframe-" + System.nanoTime();
        // Camera ys-unknown yields no frame in this test; the earlyWarning node's CAPTURE_ERR
        // threshold is 1 and it publishes to the receiver.
        VedioConfigDto c = channel("ysHttp", "ys-unknown", node("earlyWarning", null,
                "{\"errorConfigMap\":{\"CAPTURE_ERR\":{\"threshold\":1}},\"publishConfig\":{\"enableHttp\":true,"
                        + "\"httpUrlList\":[\"" + receiver(receiver) + "\"]}}"));
        // A 100 ms capture interval, in place of channel's 200 ms.
        c.setCaptureInterval(100);
        monitorService.startListen(c);
        try {
            JSONObject warning = await(30, () -> first(receiver, r -> true));
            assertThat(warning).isNotNull();
            assertThat(warning.getString("msgCode")).isEqualTo("EarlyWarning");
            // The warning carries GRAB_NO_FRAME as its data.
            assertThat(warning.getString("data")).isEqualTo("GRAB_NO_FRAME");
            assertThat(warning.getString("channelId")).isEqualTo(c.getVideoChannelId());
        } finally {
            stop(c);
        }
    }

    @Test
    void unreachableStreamAlarmsOperationsAndReconnectReleases() throws Exception {
        // a camera platform answering the address set here
        AtomicReference<String> address = new AtomicReference<>();
        // Port 0 picks a free port. Every request on any path gets code 0 and the address held at
        // that moment, so the test can move the stream while the channel keeps one platform
        // address.
        HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/", exchange -> {
            byte[] body = ("{\"code\":\"0\",\"data\":{\"url\":\"" + address.get() + "\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        platform.start();
        String receiver = "alarmed-" + System.nanoTime();
        VedioConfigDto c = channel("platStreamJavaCV", "cam-dock", grayscale(receiver));
        c.setPlatAddress("http://127.0.0.1:" + platform.getAddress().getPort());
        String ch = c.getVideoChannelId();
        // Port 1 on loopback gives a stream that cannot be reached, and the channel id in its path
        // makes the alarm subject specific to this channel.
        address.set("rtsp://127.0.0.1:1/" + ch);
        try {
            monitorService.startListen(c);
            // The alarm posted to the oms receiver names the unreachable address in its subject.
            JSONObject alarm = await(30, () -> first("oms", r -> String.valueOf(r.getString("subject")).contains(address.get())));
            assertThat(alarm).isNotNull();
            // The channel's alarm key holds the alarm's eventid, which the release below refers
            // back to.
            assertThat(ccs.getObject("ai:mts:alarm:channel:" + ch, String.class)).isEqualTo(alarm.getString("eventid"));
            // The unreachable stream ends the captor.
            assertThat(await(20, () -> videoRunningCache.isVideoRunning(ch) ? null : true)).isTrue();

            address.set(STANDIN + "/media/stream/cam-dock");
            monitorService.startListen(c);
            // The release names the alarm it closes through p_eventid.
            JSONObject release = await(30, () -> first("oms", r -> alarm.getString("eventid").equals(r.getString("p_eventid"))));
            assertThat(release).isNotNull();
            assertThat(release.getString("subject")).contains(ch);
            // The alarm key is gone once the alarm is released.
            assertThat(ccs.containsKey("ai:mts:alarm:channel:" + ch)).isFalse();
            // Frames reach the tree again after the reconnect.
            assertThat(await(20, () -> first(receiver, r -> true))).isNotNull();
        } finally {
            stop(c);
            // Stops the in-test platform server.
            platform.stop(0);
        }
    }

    @Test
    void captureTypeSwitchEndsTheCaptor() throws Exception {
        VedioConfigDto c = channel("platHttp", "cam-dock", grayscale("switch-" + System.nanoTime()));
        monitorService.startListen(c);
        try {
            assertThat(await(20, () -> videoRunningCache.isVideoRunning(c.getVideoChannelId()) ? true : null)).isTrue();
            VedioConfigDto stream = copy(c);
            // Changing the capture type through updateConfig ends the platHttp captor.
            stream.setCaptureType("stream");
            monitorService.updateConfig(stream);
            assertThat(await(20, () -> videoRunningCache.isVideoRunning(c.getVideoChannelId()) ? null : true)).isTrue();
        } finally {
            stop(c);
        }
    }

    @Test
    void stalledPictureDownloadDoesNotStopTheCaptor() throws Exception {
        String receiver = "stalled-" + System.nanoTime();
        VedioConfigDto c = channel("ysHttp", "ys-office", grayscale(receiver));
        AtomicInteger captures = new AtomicInteger();
        // The static address is saved so that the finally block can restore it; the field is
        // JVM-wide.
        Object address = ReflectionTestUtils.getField(YsPlatApiUtil.class, "YS_PLAT_ADDRESS");
        // a picture server that takes the connection and never answers
        try (ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // a camera open platform whose first picture is on that server
            HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            platform.createContext("/", exchange -> {
                String picUrl = captures.getAndIncrement() == 0 ? "http://127.0.0.1:" + stalled.getLocalPort() + "/pic.jpg"
                        : STANDIN + "/media/frame/ys-office.jpg";
                byte[] body = ("{\"code\":\"200\",\"data\":{\"picUrl\":\"" + picUrl + "\"}}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            platform.start();
            ReflectionTestUtils.setField(YsPlatApiUtil.class, "YS_PLAT_ADDRESS", "http://127.0.0.1:" + platform.getAddress().getPort());
            try {
                monitorService.startListen(c);
                // A later capture still publishes, so the stalled first download did not stop the
                // captor.
                assertThat(await(30, () -> first(receiver, r -> true))).isNotNull();
            } finally {
                ReflectionTestUtils.setField(YsPlatApiUtil.class, "YS_PLAT_ADDRESS", address);
                // endListen without waiting here; the running check follows after the stalled
                // socket has been closed.
                monitorService.endListen(c.getVideoChannelId());
                platform.stop(0);
            }
        }
        assertThat(await(20, () -> videoRunningCache.isVideoRunning(c.getVideoChannelId()) ? null : true)).isTrue();
    }

    @Test
    void reconnectWaitsAgainForAFrame() throws Exception {
        AtomicInteger connects = new AtomicInteger();
        // a stream of sound alone: it connects and never yields a picture
        try (ServerSocket stream = wavServer(1, connects, new AtomicInteger())) {
            VedioConfigDto c = channel("platStreamJavaCV", "cam-dock", grayscale("reconnect-" + System.nanoTime()));
            videoConfigCache.put(c.getVideoChannelId(), c);
            // Started directly, so that lastHasImageTime can be reset.
            JavaCVStreamCaptor captor = new JavaCVStreamCaptor(c.getVideoChannelId(), "http://127.0.0.1:" + stream.getLocalPort() + "/sound.wav");
            new Thread(captor).start();
            try {
                // The first connection has arrived.
                assertThat(await(20, () -> connects.get() > 0 ? true : null)).isTrue();
                Thread.sleep(1000);
                // make its 30 seconds without a frame over: one reconnect, which waits its own 30 seconds
                ReflectionTestUtils.setField(captor, "lastHasImageTime", 0L);
                // Three seconds is far less than the reconnect's own 30-second wait, so a third
                // connect by now would mean the reconnect did not wait.
                Thread.sleep(3000);
                // Exactly two connects: the first one and a single reconnect.
                assertThat(connects.get()).isEqualTo(2);
            } finally {
                stop(c);
            }
        }
    }

    @Test
    void failedSnapshotUploadSavesNoSnapshot() throws Exception {
        String receiver = "snapfail-" + System.nanoTime();
        VedioConfigDto c = channel("platHttp", "cam-dock", grayscale(receiver));
        // The original URL is restored in finally, because the config bean is shared with other
        // tests.
        Object url = ReflectionTestUtils.getField(fileConfig, "limitedUploadUrl");
        ReflectionTestUtils.setField(fileConfig, "limitedUploadUrl", STANDIN + "/file/none");
        monitorService.startListen(c);
        try {
            // More than three deliveries show that frames keep flowing while the snapshot upload
            // fails.
            await(20, () -> JSON.parseArray(rest.getForObject(receiver(receiver), String.class)).size() > 3 ? true : null);
            // With the upload failing, neither the pic version key nor a snapshot is stored.
            assertThat(ccs.getObject("ai:mts:pic:version:" + c.getVideoChannelId(), Integer.class)).isNull();
            assertThat(snapshots(c, 1)).isNull();
        } finally {
            ReflectionTestUtils.setField(fileConfig, "limitedUploadUrl", url);
            stop(c);
        }
    }

    @Test
    void raisedPicVersionIsStoredAfterItsSnapshot() throws Exception {
        VedioConfigDto c = channel("platHttp", "cam-dock", grayscale("version-" + System.nanoTime()));
        c.setPicVersion(1);
        monitorService.startListen(c);
        try {
            assertThat(await(20, () -> snapshots(c, 1))).hasSize(1);
            VedioConfigDto v2 = copy(c);
            v2.setPicVersion(2);
            monitorService.updateConfig(v2);
            assertThat(await(20, () -> snapshots(c, 2))).hasSize(2);
            // The version key may land after its snapshot, so it is polled until it reads 2.
            assertThat(await(10, () -> ccs.getObject("ai:mts:pic:version:" + c.getVideoChannelId(), Integer.class) == 2 ? true : null)).isTrue();
            // the next update of the same version takes no photo
            monitorService.updateConfig(copy(v2));
            // Two seconds for a snapshot that must not come.
            Thread.sleep(2000);
            assertThat(snapshots(c, 1)).hasSize(2);
        } finally {
            stop(c);
        }
    }

    @Test
    void failedConnectsCloseTheirStreams() throws Exception {
        AtomicInteger connects = new AtomicInteger();
        AtomicInteger closed = new AtomicInteger();
        // a stream whose sound codec no decoder knows: the grabber opens it and its start fails
        try (ServerSocket stream = wavServer(12345, connects, closed)) {
            VedioConfigDto c = channel("platStreamJavaCV", "cam-dock", grayscale("unknown-" + System.nanoTime()));
            videoConfigCache.put(c.getVideoChannelId(), c);
            new Thread(new JavaCVStreamCaptor(c.getVideoChannelId(), "http://127.0.0.1:" + stream.getLocalPort() + "/sound.wav")).start();
            try {
                // Five connects are awaited, then five closes; closed counts both a read that hits
                // end of stream and an IO error.
                assertThat(await(20, () -> connects.get() == 5 ? true : null)).isTrue();
                assertThat(await(10, () -> closed.get() == 5 ? true : null)).isTrue();
            } finally {
                // Removes the alarm key that the failing channel may have set in the central
                // cache.
                ccs.removeObject("ai:mts:alarm:channel:" + c.getVideoChannelId());
            }
        }
    }

    /**
     * A stream server answering each connection with one second of WAV sound of the codec tag and
     * keeping the connection until the client closes it; counts the connections and the closes.
     */
    private static ServerSocket wavServer(int codecTag, AtomicInteger connects, AtomicInteger closed) throws IOException {
        // A 44-byte header plus 16000 zero data bytes; the codec tag is the only field the callers
        // vary.
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 16000).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) codecTag).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(16000);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The acceptor loops until the caller closes the server; the accept that then throws lets
        // the loop end.
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connects.incrementAndGet();
                    // One thread per connection, so a held connection does not block the next
                    // accept.
                    Thread connection = new Thread(() -> {
                        try (Socket s = socket) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                            // Reads header lines up to the blank line that ends an HTTP request.
                            while (!in.readLine().isEmpty()) {
                                // request headers
                            }
                            // Content-Length is wav.capacity(), 44 + 16000 = 16044 bytes.
                            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + wav.capacity() + "\r\n\r\n")
                                    .getBytes(StandardCharsets.US_ASCII));
                            s.getOutputStream().write(wav.array());
                            // Blocks until the client sends more or closes; -1 means the client
                            // closed, which counts as a close.
                            if (in.read() < 0) {
                                closed.incrementAndGet();
                            }
                        } catch (IOException e) {
                            // A reset or other IO failure also counts as the client closing.
                            closed.incrementAndGet();
                        }
                    });
                    // Daemon threads, so held connections do not keep the JVM alive.
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // server closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    /** A grayscale node publishing to the receiver. */
    private static com.valdanix.ai.base.model.sql.Handler grayscale(String receiver) {
        return node("grayscale", null, "{\"grayscaleType\":\"WEIGHTED_AVERAGE\",\"publishConfig\":{\"enableHttp\":true,"
                + "\"httpUrlList\":[\"" + receiver(receiver) + "\"]}}");
    }

    /**
     * A channel of the type with the tree of one node, on a camera of the stand-in's data file: the
     * camera platforms at the stand-in, the stream of its media.
     */
    private VedioConfigDto channel(String captureType, String camera, com.valdanix.ai.base.model.sql.Handler root) {
        // No picture class; an empty HandlerTreeDto is then set on the config.
        VedioConfigDto c = channelWithTree(captureType, null, root);
        c.setHandlerTree(new HandlerTreeDto());
        // 200 ms between captures.
        c.setCaptureInterval(200);
        c.setStreamAddress(STANDIN + "/media/stream/" + camera);
        c.setPlatAddress(STANDIN);
        // channelId is the camera id, kept apart from the generated video channel id.
        c.setChannelId(camera);
        c.setChannelNum("1");
        c.setAppKey("key-south");
        c.setAppSecret("secret-south");
        c.setAccessToken("token-office");
        return c;
    }

    /**
     * A shallow property copy through Spring's BeanUtils, so updates go out on a new object while
     * c keeps its values.
     */
    private static VedioConfigDto copy(VedioConfigDto c) {
        VedioConfigDto copy = new VedioConfigDto();
        BeanUtils.copyProperties(c, copy);
        return copy;
    }

    /** The channel's snapshots in base once there are at least so many, else null. */
    private List<Pic> snapshots(VedioConfigDto c, int atLeast) {
        // Snapshot Pic documents of the video channel, matched by the SNAPSHOT type code.
        List<Pic> pics = mongoTemplate.find(Query.query(Criteria.where("channelId").is(c.getVideoChannelId())
                .and("type").is(PicTypeEnum.SNAPSHOT.getCode())), Pic.class);
        // Null below the count lets await keep polling; asserting null means fewer than atLeast
        // exist.
        return pics.size() >= atLeast ? pics : null;
    }

    /** Ends the captor and waits for it to leave. */
    private void stop(VedioConfigDto c) throws InterruptedException {
        // Then waits up to 20 s until the running cache no longer lists the channel.
        monitorService.endListen(c.getVideoChannelId());
        assertThat(await(20, () -> videoRunningCache.isVideoRunning(c.getVideoChannelId()) ? null : true)).isTrue();
    }

    /** The first body the receiver kept that matches, or null. */
    private JSONObject first(String receiver, Predicate<JSONObject> match) {
        // The receiver address answers a JSON array of everything kept.
        JSONArray kept = JSON.parseArray(rest.getForObject(receiver(receiver), String.class));
        // Each kept entry's body is what was posted; the first body that matches is returned.
        return kept.stream().map(o -> ((JSONObject) o).getJSONObject("body")).filter(match).findFirst().orElse(null);
    }

    /** The first non-null value within the seconds, else null. */
    private static <T> T await(int seconds, Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // Checked once before any sleep, so a value already present returns at once. A supplier
        // that answered false instead of null would also end the wait at once, which is why the
        // conditions here answer null for not yet.
        T v = value.get();
        while (v == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            v = value.get();
        }
        return v;
    }
}
