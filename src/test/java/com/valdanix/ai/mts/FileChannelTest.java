package com.valdanix.ai.mts;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.ai.base.dao.sql.IVideoFileProcessRepository;
import com.valdanix.ai.base.dao.sql.IVideoFileRepository;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.base.model.sql.HandlerTree;
import com.valdanix.ai.base.model.sql.HandlerType;
import com.valdanix.ai.base.model.sql.Algorithm;
import com.valdanix.ai.base.model.sql.VideoFile;
import com.valdanix.ai.base.service.impl.VideoFileServiceImpl;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.dto.VideoFileConfigDto;
import com.valdanix.ai.commons.dto.VideoFileDto;
import com.valdanix.ai.commons.dto.VideoFileProcessUpdateDto;
import com.valdanix.ai.mts.cache.VideoRunningCache;
import com.valdanix.ai.mts.captor.FileCaptor;
import com.valdanix.ai.mts.config.MtsFileConfig;
import com.valdanix.ai.mts.dao.mongo.HandlerRePublishDataRepository;
import com.valdanix.ai.mts.model.mongo.HandlerRePublishData;
import com.valdanix.ai.mts.service.IHeartBeatService;
import com.valdanix.ai.mts.service.IVideoFileProcessService;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;

/**
 * A video file channel as a user sets it up in base (uploaded file, tree template of one grayscale
 * node, file saved and started), run by the sync tasks through FileCaptor to published results and
 * progress in base.
 */
class FileChannelTest extends AbstractMtsTest {

    @Autowired
    private VideoFileServiceImpl videoFileService;

    @Autowired
    private IVideoFileRepository videoFileRepository;

    @Autowired
    private IVideoFileProcessRepository processRepository;

    @Autowired
    private HandlerRePublishDataRepository rePublishRepository;

    /**
     * Shared config bean whose uploadMultipartUrl the republish test swaps by reflection.
     */
    @Autowired
    private MtsFileConfig fileConfig;

    /**
     * Tells whether a video id has a running captor; the stop test polls it in both directions.
     */
    @Autowired
    private VideoRunningCache runningCache;

    @Autowired
    private IVideoFileProcessService videoFileProcessService;

    @Test
    void fileIsCapturedPublishedAndProgressReachesBase() throws Exception {
        String receiver = "file-" + System.nanoTime();
        // A ten-frame clip (0.4 s at 25 fps); because the receiver is non-null, the node publishes
        // both by HTTP and to Kafka.
        String id = startFile(video(10), receiver, 5);

        JSONArray arrived = received(receiver, 30);
        assertThat(arrived).isNotEmpty();
        // Each kept entry wraps the posted result under body; channelId must equal the video file
        // id that startFile answers.
        JSONObject result = arrived.getJSONObject(0).getJSONObject("body");
        assertThat(result.getString("channelId")).isEqualTo(id);
        assertThat(result.getString("tenantId")).isNotBlank();
        assertThat(result.getString("fileId")).isNotBlank();
        assertThat(rest.getForEntity(STANDIN + "/file/download/" + result.getString("fileId"), byte[].class)
                .getStatusCode().is2xxSuccessful()).isTrue();
        // consume keeps only records keyed by this file id, and reads from the earliest offset
        // with a fresh consumer group.
        assertThat(consume("AI_HANDLER_RESULT", id, 20)).isNotEmpty();
        // Progress is looked up for processVersion 0, the version startFile's file is processed
        // under. Until the row exists, the chained getter throws NullPointerException, which
        // waitFor counts as not yet true.
        assertThat(waitFor(() -> processRepository.findByVideoFileIdAndProcessVersion(id, 0).getProcessRate() >= 1, 30)).isTrue();
        assertThat(videoFileRepository.findById(id).get().getProcessStatus()).isEqualTo("finished");
    }

    @Test
    void failedUploadIsStoredAndRepublishedLater() throws Exception {
        String receiver = "refile-" + System.nanoTime();
        // The good URL is kept so that the finally block can put it back even when an assertion
        // inside fails.
        String good = fileConfig.getUploadMultipartUrl();
        // Port 1 on loopback makes the multipart upload fail, so the test expects the result to
        // land in the republish store instead of reaching the receiver.
        ReflectionTestUtils.setField(fileConfig, "uploadMultipartUrl", "http://127.0.0.1:1/file/uploadMultipart");
        String id;
        List<HandlerRePublishData> stored;
        try {
            id = startFile(video(5), receiver, 5);
            // Waits until at least one stored entry for this file id appears.
            assertThat(waitFor(() -> !stored(id).isEmpty(), 30)).isTrue();
            stored = stored(id);
        } finally {
            ReflectionTestUtils.setField(fileConfig, "uploadMultipartUrl", good);
        }
        // The stored entry keeps its HTTP flag and its picture.
        assertThat(stored.get(0).isEnableHttp()).isTrue();
        assertThat(stored.get(0).getImage()).isNotBlank();
        // receivedNow reads once without waiting: nothing was delivered while the upload was
        // failing.
        assertThat(receivedNow(receiver)).isEmpty();

        // With the upload URL restored, one run of the analysis part's sync is expected to
        // republish the stored entry.
        mtsSync.doJob();

        JSONArray arrived = received(receiver, 30);
        // Exactly one delivery here and one Kafka record below: the stored result is sent once to
        // each output.
        assertThat(arrived).hasSize(1);
        assertThat(arrived.getJSONObject(0).getJSONObject("body").getString("fileId")).isNotBlank();
        assertThat(consume("AI_HANDLER_RESULT", id, 20)).hasSize(1);
        // The entry is expected to leave the store once it has been republished.
        assertThat(waitFor(() -> stored(id).isEmpty(), 10)).isTrue();
    }

    @Test
    void resultWithoutPictureIsPublishedNotStored() throws Exception {
        String receiver = "noframe-" + System.nanoTime();
        // A division node with one area and HTTP publishing, no picture class, capture type
        // stream.
        VedioConfigDto channel = channelWithTree("stream", null, node("division", null,
                "{\"areaMap\":{\"a\":{\"type\":2,\"area\":\"0,0;0.5,0;0.5,1;0,1\"}},\"publishConfig\":{\"enableHttp\":true,"
                        + "\"httpUrlList\":[\"" + receiver(receiver) + "\"]}}"));

        // a captor hands on the 30 s no-frame result without a picture
        feed(channel, null, "GRAB_NO_FRAME");

        // Exactly one delivery, even though the frame handed in is null.
        assertThat(received(receiver, 20)).hasSize(1);
        // Nothing for this channel lands in the republish store: a result without a picture is
        // published but not kept.
        assertThat(stored(channel.getVideoChannelId())).isEmpty();
    }

    @Test
    void stoppedFileEndsItsCaptor() throws Exception {
        // A 3000-frame clip (120 s at 25 fps) with no receiver runs long enough to be stopped
        // partway through.
        String id = startFile(video(3000), null, 1);
        assertThat(waitFor(() -> runningCache.isVideoRunning(id), 30)).isTrue();

        // The stop goes through base, so both syncs run, base's first, before the captor is
        // expected to end.
        videoFileService.stopProcess(id);
        baseSync.doJob();
        mtsSync.doJob();

        assertThat(waitFor(() -> !runningCache.isVideoRunning(id), 30)).isTrue();
        // The extra second gives any late progress write a chance to land; a rate still below 1
        // shows the file was not read to its end.
        Thread.sleep(1000);
        assertThat(processRepository.findByVideoFileIdAndProcessVersion(id, 0).getProcessRate()).isLessThan(1);
    }

    @Test
    void failedHeartbeatCheckKeepsFramesInStep() throws Exception {
        File video = video(1000);
        VedioConfigDto c = channelWithTree("file", null, node("grayscale", null, "{\"grayscaleType\":\"WEIGHTED_AVERAGE\",\"publishConfig\":{}}"));
        VideoFileConfigDto file = new VideoFileConfigDto();
        file.setFilePath(video.getPath());
        file.setProcessVersion(0);
        file.setCaptureIntervalType("frame");
        c.setFileConfig(file);
        c.setCaptureInterval(1);
        // The config goes straight into the cache because no sync starts this channel; the captor
        // is constructed by hand below.
        videoConfigCache.put(c.getVideoChannelId(), c);
        // the heartbeat store fails once, at the captor's check
        IHeartBeatService heartBeat = FileCaptor.heartBeatService;
        AtomicBoolean failed = new AtomicBoolean();
        FileCaptor.heartBeatService = (IHeartBeatService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IHeartBeatService.class}, (proxy, method, args) -> {
                    // compareAndSet flips the flag on the first getStatus call only, so exactly
                    // one call throws; every later call, and every other method, reaches the
                    // original service.
                    if (method.getName().equals("getStatus") && failed.compareAndSet(false, true)) {
                        throw new IllegalStateException("heartbeat store unreachable");
                    }
                    return method.invoke(heartBeat, args);
                });
        // Run on a plain thread instead of through startListen, so that the test can reach this
        // instance's fields and join it.
        FileCaptor captor = new FileCaptor(c.getVideoChannelId(), video.getPath());
        Thread thread = new Thread(captor);
        try {
            thread.start();
            // Waiting until the captor has written lastHeartBeatSentTime keeps the reset below
            // from happening before the captor's own first write.
            assertThat(waitFor(() -> (long) ReflectionTestUtils.getField(captor, "lastHeartBeatSentTime") > 0, 10)).isTrue();
            // make the minute to the next check over
            ReflectionTestUtils.setField(captor, "lastHeartBeatSentTime", 0L);
            // join is bounded at 60 s; the 1000-frame clip is 40 s of video at 25 fps.
            thread.join(60000);
        } finally {
            // The static service is shared by every FileCaptor in the JVM, so it is restored
            // whatever the outcome.
            FileCaptor.heartBeatService = heartBeat;
        }
        // The proxy must really have thrown; otherwise the test would prove nothing about the
        // failed check.
        assertThat(failed).isTrue();
        VideoFileProcessUpdateDto progress = videoFileProcessService.getStatus(c.getVideoChannelId());
        // After the failed check, the frame marker still equals the frame count, so frames and
        // progress stayed in step.
        assertThat(progress.getFrameFlag()).isEqualTo(progress.getFrameCount());
    }

    @Test
    void fileThatFailsToStartIsClosed() throws Exception {
        // a sound file whose codec no decoder knows: the grabber opens it and its start fails
        File sound = File.createTempFile("sound", ".wav");
        // A 44-byte header followed by 16000 zero bytes; little-endian order is what WAV headers
        // use.
        ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 12345)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(16000);
        Files.write(sound.toPath(), wav.array());
        VedioConfigDto c = channelWithTree("file", null, node("grayscale", null, "{\"grayscaleType\":\"WEIGHTED_AVERAGE\",\"publishConfig\":{}}"));
        VideoFileConfigDto file = new VideoFileConfigDto();
        file.setFilePath(sound.getPath());
        file.setProcessVersion(0);
        file.setCaptureIntervalType("frame");
        c.setFileConfig(file);
        videoConfigCache.put(c.getVideoChannelId(), c);
        // Run directly on a thread; join waits at most 30 s for it to end.
        Thread thread = new Thread(new FileCaptor(c.getVideoChannelId(), sound.getPath()));
        thread.start();
        thread.join(30000);
        // Lists this process's open descriptors through Linux /proc; each is a symbolic link to
        // what it holds open, and none may still point at the sound file.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertThat(fds.filter(fd -> {
                try {
                    // A descriptor that closes while the list is read makes readSymbolicLink
                    // throw, and it is then counted as not matching.
                    return Files.readSymbolicLink(fd).toString().equals(sound.getPath());
                } catch (Exception e) {
                    return false;
                }
            })).isEmpty();
        }
    }

    /**
     * Uploads the video to the file server, saves a tree template of one grayscale node and the
     * video file in base, starts its processing and runs both syncs; answers the video file id.
     */
    private String startFile(File video, String receiver, int frameInterval) throws Exception {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new FileSystemResource(video));
        // The upload answer is JSON whose ret field carries the new file id.
        String fileId = JSON.parseObject(rest.postForObject(STANDIN + "/file/upload", form, String.class)).getString("ret");

        // A template tree with no channel id, unlike the trees that channelWithTree saves.
        HandlerTree template = new HandlerTree();
        template.setId(UUID.randomUUID().toString());
        template.setCode("tpl-" + template.getId().substring(0, 8));
        template.setName(template.getCode());
        handlerTreeRepository.save(template);
        HandlerType type = new HandlerType();
        type.setId(UUID.randomUUID().toString());
        type.setCode("grayscale");
        type.setName("grayscale");
        handlerTypeRepository.save(type);
        Algorithm algorithm = new Algorithm();
        algorithm.setCode("grayscale");
        algorithm.setName("grayscale");
        // With no receiver the publish config is empty; otherwise results go by HTTP to the
        // receiver and also to Kafka.
        Handler node = node("grayscale", null, "{\"grayscaleType\":\"WEIGHTED_AVERAGE\",\"publishConfig\":"
                + (receiver == null ? "{}" : "{\"enableHttp\":true,\"enableKafka\":true,\"httpUrlList\":[\""
                + receiver(receiver) + "\"]}") + "}");
        // The node carries the ids of its algorithm, type and template, so each is saved before
        // the node.
        node.setAlgorithmId(algorithmRepository.save(algorithm).getId());
        node.setHandlerTypeId(type.getId());
        node.setTreeId(template.getId());
        handlerRepository.save(node);

        VideoFileDto dto = new VideoFileDto();
        dto.setVideoName(video.getName());
        dto.setFileId(fileId);
        dto.setCaptureIntervalType("frame");
        dto.setFrameInterval(frameInterval);
        dto.setHandlerTreeTemplateId(template.getId());
        // The return value of save is not used; the new row is found by its uploaded file id, and
        // get(0) throws when none matches.
        videoFileService.save(dto);
        VideoFile saved = videoFileRepository.findAll().stream()
                .filter(v -> fileId.equals(v.getFileId())).collect(Collectors.toList()).get(0);
        videoFileService.startProcess(saved.getId());
        // Base's sync runs before the analysis part's, the same order that channelWithTree uses.
        baseSync.doJob();
        mtsSync.doJob();
        return saved.getId();
    }

    /** A video of the given number of frames: a block moving over a dark ground. */
    private static File video(int frames) throws Exception {
        // createTempFile gives each clip its own path.
        File file = File.createTempFile("clip", ".mp4");
        Java2DFrameConverter converter = new Java2DFrameConverter();
        // 64 by 48 pixels at 25 fps in MPEG-4; try-with-resources closes the recorder, so the file
        // is complete before it is returned.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 64, 48)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
            recorder.setFrameRate(25);
            recorder.start();
            for (int i = 0; i < frames; i++) {
                BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D g = image.createGraphics();
                g.setColor(Color.RED);
                // The 16 by 32 block moves one pixel per frame and wraps every 48 frames: frame 50
                // puts it at x = 2, and x never passes 47, so it ends by pixel 63, inside the
                // 64-pixel width.
                g.fillRect(i % 48, 8, 16, 32);
                g.dispose();
                recorder.record(converter.convert(image));
            }
        }
        return file;
    }

    /**
     * Scans the whole republish store and keeps this channel's entries; an empty list means
     * nothing is stored.
     */
    private List<HandlerRePublishData> stored(String channelId) {
        return rePublishRepository.findAll().stream().filter(d -> channelId.equals(d.getChannelId()))
                .collect(Collectors.toList());
    }

    private JSONArray receivedNow(String receiver) {
        return JSON.parseArray(rest.getForObject(receiver(receiver), String.class));
    }

    /**
     * Polls every 100 ms, seconds times 10 times: 30 gives 300 tries, about 30 s plus the checks'
     * own time. A NullPointerException from the condition counts as not yet true; any other
     * exception ends the wait by propagating.
     */
    private static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (NullPointerException e) {
                // not there yet
            }
            Thread.sleep(100);
        }
        return false;
    }
}
