/*
 * Captures frames from a channel's RTSP stream at a scheduled interval and passes each result to
 * the handler scheduler. run() claims the channel in the running cache and then drives capture().
 * capture() loops: it checks the heartbeat record at least once a minute, waits out the current
 * interval in 50 ms steps and calls capture0(). capture0() gets a frame through getImage(), which
 * refreshes the stream address at most every four minutes and opens a fresh FFmpeg grabber for
 * every grab, then stores the image if asked and hands it on. The loop ends when the channel's
 * flag in MtsMonitorServiceImpl.flagMap turns false, the heartbeat record no longer holds this
 * run's uuid, a grab throws, or the thread is interrupted.
 */
package com.valdanix.ai.mts.captor;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.ChannelMsgDto;
import com.valdanix.ai.commons.dto.VideoChannelDebugDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.enums.CaptureTypeEnum;
import com.valdanix.ai.mts.cache.RunningWay;
import com.valdanix.ai.mts.cache.MtsVideoChannelDebugCache;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.cache.VideoRunningCache;
import com.valdanix.ai.mts.cache.VideoTakePhotoCache;
import com.valdanix.ai.mts.dto.MissionDto;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.IHeartBeatService;
import com.valdanix.ai.mts.service.MtsMonitorServiceImpl;
import com.valdanix.ai.mts.util.IscArtemisApiUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.mts.worker.SavePicWorker;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamIntervalCaptor implements ICaptor {

    private static final Logger log = LoggerFactory.getLogger(StreamIntervalCaptor.class);

    /**
     * These beans are looked up once, when the class is initialized, and every instance shares
     * them, so the Spring context must be ready before this class is first loaded.
     */
    public static HandlerScheduler handlerScheduler = SpringContextHolder.getBean(HandlerScheduler.class);
    public static IHeartBeatService heartBeatService = SpringContextHolder.getBean(IHeartBeatService.class);
    public static MtsVideoChannelDebugCache debugCache = SpringContextHolder.getBean(MtsVideoChannelDebugCache.class);
    public static VideoTakePhotoCache takePhotoCache = SpringContextHolder.getBean(VideoTakePhotoCache.class);
    public static SavePicWorker savePicWorker = SpringContextHolder.getBean(SavePicWorker.class);
    public static VideoConfigCache configCache = SpringContextHolder.getBean(VideoConfigCache.class);
    public static VideoRunningCache videoRunningCache = SpringContextHolder.getBean(VideoRunningCache.class);

    private final String channelId;
    private final String platAddress;
    private final String appKey;
    private final String appSecret;
    /**
     * Number of frames read per grab; the last one with image data becomes the image, and a value
     * of zero or less reads none.
     */
    private final int frameIndex; // 预览第几帧
    /**
     * Cached stream address, set by getImage() from a platStream or platStreamV1 lookup and reused
     * between lookups.
     */
    private String streamAddress = null;
    /**
     * Time of the last address lookup; starting at 0 makes the first getImage() call fetch an
     * address.
     */
    private long lastStreamAddressTime = 0;
    /**
     * Identifies this run in the heartbeat and running caches; a new one is made on each run().
     */
    private String uuid;
    /**
     * Time the last heartbeat was sent; capture() checks the record again once 60 s have passed
     * since it.
     */
    private long lastHeartBeatSentTime;
    /**
     * Channel config, loaded in the constructor and reloaded on each successful heartbeat; the
     * interval, capture type and channel name come from it.
     */
    private VedioConfigDto videoConfigDto;

    public StreamIntervalCaptor(String channelId, String platAddress, String appKey, String appSecret, int frameIndex) {
        this.channelId = channelId;
        this.platAddress = platAddress;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.frameIndex = frameIndex;
        // Loaded here because run() needs the channel name for the running record before capture()
        // refreshes the config.
        this.videoConfigDto = configCache.get(channelId);

    }

    @Override
    public void run() {
        uuid = UUID.randomUUID().toString();
        log.info("start listen channelId[{}] uuid[{}]", channelId, uuid);
        // 同时只能有一个执行
        if (videoRunningCache.isVideoRunning(channelId)) {
            log.info("end listen channelId[{}] uuid[{}]", channelId, uuid);
            return;
        }
        // The counter goes up here and down after capture() returns. Exceptions of the running
        // record and of capture() are caught just below, so the decrement and both drops are always
        // reached.
        RunningWay.channelRunningWay.getAndIncrement();
        // Set before capture() starts, because its loop only keeps going while this flag stays
        // true; setting it to false stops the loop at its next check.
        MtsMonitorServiceImpl.flagMap.put(channelId, true);
        try {
            videoRunningCache.put(channelId, uuid, videoConfigDto.getChannelName());
            capture();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        RunningWay.channelRunningWay.getAndDecrement();
        heartBeatService.drop(channelId, uuid);
        videoRunningCache.drop(channelId, uuid);
        log.info("end listen channelId[{}] uuid[{}]", channelId, uuid);
    }

    @Override
    public void capture() throws Exception {
        // 心跳检测
        heartBeatService.sendChannelHeartBeat(channelId, uuid);
        lastHeartBeatSentTime = System.currentTimeMillis();
        // The first heartbeat is sent before the loop, so the 60 s check starts counting from
        // here.
        updateThreadConfig();

        // 两次抓图的时间间隔
        long captureIntervalTime = videoConfigDto.getCaptureInterval();
        // 最后抓图时间
        long lastGrabTime = 0L;

        while (MtsMonitorServiceImpl.flagMap.get(channelId)) {
            try {
                // 1分钟内必须进行心跳
                long curr = System.currentTimeMillis();
                // Once more than 60 s have passed since the last heartbeat, the record is checked
                // before any further grab.
                if (curr - lastHeartBeatSentTime > 60 * 1000L) {
                    // 查询是否需要终止
                    try {
                        log.info("channelId[{}] uuid[{}], start to check heartbeat", channelId, uuid);
                        ChannelMsgDto channelMsgDto = heartBeatService.getStatus(channelId);
                        // A missing record, or one that holds another uuid, means this run no
                        // longer owns the channel, so capture() returns and run() drops this
                        // uuid's entries.
                        if (null == channelMsgDto || !channelMsgDto.getUuid().equals(uuid)) {
                            log.warn("channelId[{}] uuid[{}], invalid heartBeat record: {}", channelId, uuid, JSON.toJSONString(channelMsgDto));
                            return;
                        }
                        heartBeatService.sendChannelHeartBeat(channelId, uuid);
                        lastHeartBeatSentTime = System.currentTimeMillis();
                        updateThreadConfig();
                        log.info("channelId[{}] uuid[{}], heartBeat succeed", channelId, uuid);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        log.info("channelId[{}] uuid[{}], heartBeat failed", channelId, uuid);
                        // lastHeartBeatSentTime is left unchanged on failure, so the check is
                        // tried again every 50 ms until it succeeds or the flag turns false.
                        TimeUnit.MILLISECONDS.sleep(50L);
                        continue;
                    }
                }

                // lastGrabTime starts at 0, so the first grab happens at once. With an interval of
                // 5000 ms and a grab that ends at t, the next grab waits until t + 5000, polling
                // every 50 ms so the flag and heartbeat stay checked.
                long remainTime = lastGrabTime + captureIntervalTime - System.currentTimeMillis();
                if (remainTime > 0) {
                    TimeUnit.MILLISECONDS.sleep(50L);
                    continue;
                }
                // 进行抓图
                boolean continueGrab = capture0();
                if (continueGrab) {
                    // The wait counts from the end of a grab, so the time spent grabbing doesn't
                    // shorten it.
                    lastGrabTime = System.currentTimeMillis();
                    captureIntervalTime = getCaptureIntervalTime(channelId, captureIntervalTime); // 调度间隔
                } else {
                    log.warn("channelId[{}] exit now, would not continue to grab image", channelId);
                    break;
                }
            } catch (InterruptedException e) {
                // The interrupt status is restored so code further up this thread can see it; any
                // other exception is logged and the loop tries again.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Asks the handler scheduler for the next wait, from the base interval in the current config
     * and the wait just used; the channelId parameter only feeds the log.
     */
    private long getCaptureIntervalTime(String channelId, long currInterval) {
        Integer baseInterval = videoConfigDto.getCaptureInterval();
        long newTime = handlerScheduler.getCaptureIntervalTime(baseInterval, currInterval);
        log.info("channelId[{}] baseInterval[{}], last interval[{}], new interval[{}]", channelId, baseInterval, currInterval, newTime);
        return newTime;
    }

    /**
     * Makes one grab and always reports to the handler, either with the image or with null and
     * GRAB_NO_FRAME. Returns false only when getImage() throws, so a null image without an
     * exception keeps the loop going.
     */
    private boolean capture0() {
        // 记录心跳
        videoRunningCache.put(channelId, uuid, videoConfigDto.getChannelName());

        long now = System.currentTimeMillis();
        boolean continueGrab = true;

        BufferedImage image = null;
        // 抓图
        try {
            image = getImage();
        } catch (Exception e) {
            continueGrab = false;
            log.error("channelId[" + channelId + "]:" + e.toString(), e);
        }
        log.debug("channelId[{}] new image captured result is [{}], cost [{}] ms", channelId, image != null, (System.currentTimeMillis() - now));

        if (image == null) {
            handle(null, "GRAB_NO_FRAME");
        } else {
            // 保存图片到服务器
            saveImage(image);
            handle(image, null);
        }

        return continueGrab;
    }

    private void updateThreadConfig() {
        videoConfigDto = configCache.get(channelId);
    }

    /**
     * A new converter is made on each call, so no converter state is shared between grabs.
     */
    private BufferedImage frameToBufferedImage(Frame frame) {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        return converter.getBufferedImage(frame);
    }

    private BufferedImage getImage() throws Exception {
        long now = System.currentTimeMillis();
        // 每4分钟请求一次流地址
        if (now - lastStreamAddressTime > 4 * 60 * 1000) {
            // Only platStream and platStreamV1 look up a new address; any other capture type goes
            // on with the cached one.
            if (CaptureTypeEnum.platStream.name().equals(videoConfigDto.getCaptureType())) {
                streamAddress = IscArtemisApiUtil.getRtspAddress(platAddress, appKey, appSecret, videoConfigDto.getChannelId());
            } else if (CaptureTypeEnum.platStreamV1.name().equals(videoConfigDto.getCaptureType())) {
                streamAddress = IscArtemisApiUtil.getRtspAddressV1(platAddress, appKey, appSecret, videoConfigDto.getChannelId());
            }
            // The time is stored only after the lookup has returned. A lookup that throws is tried
            // again on the next grab, while a good address is reused for 240000 ms.
            lastStreamAddressTime = now;
        }
        return getImage0(streamAddress);
    }

    /**
     * Opens the stream, reads frameIndex frames and converts the last one that had image data; for
     * example, with frameIndex 3 and an empty third frame, the second frame is returned.
     */
    private BufferedImage getImage0(String filePath) throws FrameGrabber.Exception {
        log.info(">>>>> grab start. channelId[{}]", channelId);
        FFmpegFrameGrabber grabber = FFmpegFrameGrabber.createDefault(filePath);
        BufferedImage image = null;
        try {
            // 连接超时时间
            grabber.setOption("timeout", "10000000");
            // tcp
            grabber.setOption("rtsp_transport", "tcp");
            // 读写超时时间
            grabber.setOption("rw_timeout", "10000000");
            grabber.setOption("stimeout", "10000000");
            // probesize and analyzeduration bound how much input FFmpeg reads to detect the stream
            // format before the first frame is decoded.
            grabber.setOption("probesize", "512000");
            grabber.setOption("analyzeduration", "10000000");
            // 设置为ERROR
            avutil.av_log_set_level(avutil.AV_LOG_ERROR);
            grabber.startUnsafe();

            log.info(">>>>> grab getFrame start. channelId[{}]", channelId);
            Frame frame = null;
            int frameCount = 0;
            // 取到第 frameIndex 帧为止，保留最后一个有效帧
            while (frameCount < frameIndex) {
                frameCount++;
                log.trace(">>>>> grab, grabImage start. channelId[{}]", channelId);
                Frame f = grabber.grabImage();
                log.trace(">>>>> grab, grabImage end. channelId[{}]", channelId);
                // Empty grabs still count toward frameIndex, so a stream with gaps ends the loop
                // after frameIndex tries instead of waiting for good frames.
                if (f == null || f.image == null) {
                    log.warn("!!!!! grab, no image. channelId[{}] frameCount[{}]", channelId, frameCount);
                } else {
                    frame = f;
                }
            }
            // Conversion happens inside the try, so the frame is converted while the grabber that
            // produced it is still open.
            image = frameToBufferedImage(frame);
            log.info(">>>>> grab getFrame end. channelId[{}]", channelId);
        } finally {
            if (grabber != null) {
                // Runs on every path, including a failed start or grab, so each grab releases the
                // grabber it opened.
                grabber.releaseUnsafe();
                log.warn("!!!!! grabber closed. channelId[{}]", channelId);
            }
        }

        log.info(">>>>> grab end. channelId[{}]", channelId);
        return image;
    }

    /**
     * save image to server
     */
    private void saveImage(BufferedImage image) {
        // 存储到本地，用于调试
        try {
            // The local store and the upload sit in separate try blocks, so a failed local write
            // does not stop a requested upload.
            VideoChannelDebugDto debugDto = debugCache.get(channelId);
            if (debugDto != null && debugDto.getEnableImageStore() != null && debugDto.getEnableImageStore()) {
                // Files go to images/<channelId>/<millis>_<channelId>.jpg, relative to the working
                // directory.
                String fileName = System.currentTimeMillis() + "_" + channelId + ".jpg";
                ImageUtil.imageToFile(image, "jpg", "images" + File.separator + channelId + File.separator + fileName);
                log.info("debug image saved to local. channelId[{}], fileName[{}]", channelId, fileName);
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        }

        try {
            // 存储到服务器
            if (takePhotoCache.get(channelId)) {
                log.info("channelId[{}] new image saved for capture using", channelId);
                savePicWorker.execute(new MissionDto(image, videoConfigDto, null, null, System.currentTimeMillis()));
                // The flag is cleared after queueing, so one request gives one uploaded image; if
                // execute throws, the flag stays set and the next grab tries again.
                takePhotoCache.put(channelId, false);
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

    /**
     * Passes the result to the handler scheduler with the current time; its exceptions are logged
     * here, so they never end the capture loop.
     */
    private void handle(BufferedImage image, String errorCode) {
        try {
            handlerScheduler.handle(videoConfigDto, image, System.currentTimeMillis(), errorCode);
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

}
