/*
 * Pulls frames from one channel's video stream with FFmpeg. It passes them to a handler scheduler
 * at a configurable interval, to a save worker when a photo is requested, and to a shared frame
 * cache. run registers the channel, then repeats capture while needReconnect is set. capture makes
 * up to five connect attempts, raises or releases the channel alarm, and hands the open grabber to
 * grab. grab loops while the channel's monitor flag stays true, renewing the heartbeat each
 * minute, and leaves when the heartbeat names another uuid or no image arrives for 30 seconds.
 */
package com.valdanix.ai.mts.captor;

import com.valdanix.ai.commons.dto.ChannelMsgDto;
import com.valdanix.ai.commons.dto.VideoChannelDebugDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.cache.RtspFrameCache;
import com.valdanix.ai.mts.cache.RunningWay;
import com.valdanix.ai.mts.cache.MtsVideoChannelDebugCache;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.cache.VideoRunningCache;
import com.valdanix.ai.mts.cache.VideoTakePhotoCache;
import com.valdanix.ai.mts.dto.MissionDto;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.IChannelAlarmService;
import com.valdanix.ai.mts.service.IHeartBeatService;
import com.valdanix.ai.mts.service.MtsMonitorServiceImpl;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.mts.worker.SavePicWorker;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaCVStreamCaptor implements ICaptor {
    private static final Logger log = LoggerFactory.getLogger(JavaCVStreamCaptor.class);
    /**
     * Collaborators are looked up from the Spring context once, when the class is first loaded, so
     * the context must be ready before this class is touched; every instance shares them.
     */
    public static HandlerScheduler handlerScheduler = SpringContextHolder.getBean(HandlerScheduler.class);
    public static IHeartBeatService heartBeatService = SpringContextHolder.getBean(IHeartBeatService.class);
    public static IChannelAlarmService alarmService = SpringContextHolder.getBean(IChannelAlarmService.class);
    public static MtsVideoChannelDebugCache debugCache = SpringContextHolder.getBean(MtsVideoChannelDebugCache.class);
    public static VideoTakePhotoCache takePhotoCache = SpringContextHolder.getBean(VideoTakePhotoCache.class);
    public static SavePicWorker savePicWorker = SpringContextHolder.getBean(SavePicWorker.class);
    public static VideoConfigCache configCache = SpringContextHolder.getBean(VideoConfigCache.class);
    public static VideoRunningCache videoRunningCache = SpringContextHolder.getBean(VideoRunningCache.class);
    public static RtspFrameCache rtspFrameCache = SpringContextHolder.getBean(RtspFrameCache.class);

    private final String channelId;
    private final String streamAddress;
    private final Boolean useKeyFrame;
    /**
     * Identity of this run, created fresh in run; heartbeat and running-cache entries carry it,
     * and grab stops when the heartbeat status reports a different one.
     */
    private String uuid;
    /**
     * Starts true so run enters its loop; capture clears it first thing and only the 30 second
     * no-image path in grab sets it again, so any other exit from capture, including a failed
     * connect, ends run.
     */
    private boolean needReconnect = true;
    private long lastHeartBeatSentTime = 0;
    private long lastHasImageTime = 0;
    /**
     * End time of the last handle call; together with captureIntervalTime it decides when the next
     * frame goes to the handler.
     */
    private long lastSent2HandlerTime = 0;
    private VedioConfigDto videoConfigDto;
    /**
     * Milliseconds between handler calls, loaded from config by updateThreadConfig and then
     * adjusted by the scheduler after each handle.
     */
    long captureIntervalTime = 0;

    public JavaCVStreamCaptor(String channelId, String streamAddress) {
        this(channelId, streamAddress, false);
    }

    public JavaCVStreamCaptor(String channelId, String streamAddress, Boolean useKeyFrame) {
        this.channelId = channelId;
        this.streamAddress = streamAddress;
        this.useKeyFrame = useKeyFrame;
        // Loaded here so run can register the channel name before capture's first
        // updateThreadConfig refreshes it.
        videoConfigDto = configCache.get(channelId);
    }

    @Override
    public void run() {
        // A new uuid per run lets the heartbeat check in grab tell this run apart from another
        // captor on the same channel.
        uuid = UUID.randomUUID().toString();
        log.info(">>>> run, listen start. channelId[{}] uuid[{}] useKeyFrame[{}]", channelId, uuid, useKeyFrame);
        // Another run already holds the channel, so this one exits before touching the counter,
        // flag or caches.
        if (videoRunningCache.isVideoRunning(channelId)) {
            log.info("end listen channelId[{}] uuid[{}]", channelId, uuid);
            return;
        }
        RunningWay.channelRunningWay.getAndIncrement();
        // grab keeps looping only while this flag is true, so clearing it elsewhere stops capture
        // after the current pass.
        MtsMonitorServiceImpl.flagMap.put(channelId, true);
        videoRunningCache.put(channelId, uuid, videoConfigDto.getChannelName());
        lastHeartBeatSentTime = 0;
        lastHasImageTime = System.currentTimeMillis();
        // Exceptions from capture are logged and swallowed; whether to loop again depends only on
        // needReconnect.
        while (needReconnect) {
            try {
                capture();
            } catch (Exception e) {
                log.error("!!!!! run exception. channelId[{}] uuid[{}]", channelId, uuid);
                log.error("!!!!! run exception. " + e.getMessage(), e);
            }
        }
        // Cleanup undoes the counter, heartbeat and running-cache registration made at the start,
        // keyed by channel and this run's uuid.
        RunningWay.channelRunningWay.getAndDecrement();
        heartBeatService.drop(channelId, uuid);
        videoRunningCache.drop(channelId, uuid);
        log.info(">>>> run, listen end. channelId[{}] uuid[{}]", channelId, uuid);
    }

    @Override
    public void capture() throws Exception {
        log.info(">>>> capture, start. channelId[{}],streamAddress[{}]", channelId, streamAddress);
        // Cleared before anything can throw, so only grab's no-image timeout can request another
        // round.
        needReconnect = false;
        heartBeatService.sendChannelHeartBeat(channelId, uuid);
        lastHeartBeatSentTime = System.currentTimeMillis();
        FFmpegFrameGrabber grabber = null;
        int tryTime = 0;
        boolean connectSuccess = false;
        // Up to five attempts with no pause between them; startGrab itself releases a grabber
        // whose start failed.
        while (tryTime < 5 && !connectSuccess) {
            try {
                log.info(">>>> startGrab channelId[{}],streamAddress[{}] ", channelId, streamAddress);
                grabber = startGrab(streamAddress);
                connectSuccess = true;
            } catch (Exception e) {
                log.error("!!!!! startGrab exception. {}", streamAddress);
                log.error("!!!!! startGrab. " + e.getMessage(), e);
                if (grabber != null) {
                    grabber.close();
                }
                ++tryTime;
            }
        }
        log.info(">>>> connect result[{}]. channelId[{}] streamAddress[{}]", connectSuccess, channelId, streamAddress);
        // After five failures the alarm is raised (its own failure only logged) and the exception
        // ends this capture, after which run stops.
        if (!connectSuccess) {
            try {
                alarmService.alarm(channelId, streamAddress);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            throw new VortexException("rtsp connect failed:" + streamAddress);
        } else {
            try {
                // A successful connect clears the channel's alarm state.
                alarmService.release(channelId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        // Each connect restarts the 30 second no-image clock, so a reconnect waits again.
        lastHasImageTime = System.currentTimeMillis();
        // Resets captureIntervalTime to the configured value before frames flow, dropping any
        // interval the scheduler set in an earlier round.
        updateThreadConfig();
        try {
            grab(grabber);
        } catch (Exception e) {
            log.error("!!!!! capture, grab exception. channelId[{}]", channelId);
            log.error("!!!!! capture, grab exception. " + e.getMessage(), e);
        }
        // Reached whether grab returns or throws, so the native grabber is released on every exit
        // from the frame loop.
        if (grabber != null) {
            grabber.releaseUnsafe();
            log.warn("!!!!! grabber closed. channelId[{}]", channelId);
        }
        log.info(">>>> capture, end. channelId[{}] ", channelId);
    }

    private FFmpegFrameGrabber startGrab(String filePath) throws FFmpegFrameGrabber.Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(filePath);
        // Decode key frames only, with no input buffering and RTSP carried over TCP.
        grabber.setVideoOption("skip_frame", "nokey");
        grabber.setOption("fflags", "nobuffer");
        grabber.setOption("rtsp_transport", "tcp");
        grabber.setOption("timeout", "5000000");//设置超时时间，单位us
        grabber.setOption("stimeout", "3000000");//设置超时时间，单位us，如果3秒没取到就自动断开
        grabber.setOption("rw_timeout", "3000000");//单位us
        grabber.setMaxDelay(1000000);
        // This sets FFmpeg's process-wide log level, so it affects every grabber, not only this
        // one.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        log.info(">>>>>>>>>>>>>startGrab,{}", filePath);
        try {
            grabber.start(); //开始之后ffmpeg会采集视频信息，之后就可以获取音视频信息
        } catch (FFmpegFrameGrabber.Exception e) {
            // Frees the native resources of a failed start before rethrowing, since capture never
            // receives this grabber.
            grabber.release();
            throw e;
        }
        return grabber;
    }

    private void grab(FFmpegFrameGrabber grabber) throws Exception {
        log.info(">>>>> grab start. channelId[{}]", channelId);
        int noImageCount = 0;
        while (MtsMonitorServiceImpl.flagMap.get(channelId)) {
            // Once a minute: confirm this run still owns the channel, renew the heartbeat and
            // reload config. A failure is logged and the timer still advances, so the next check
            // waits another minute.
            if (System.currentTimeMillis() - lastHeartBeatSentTime > 60 * 1000) {
                try {
                    ChannelMsgDto channelMsgDto = heartBeatService.getStatus(channelId);
                    // A missing status or one holding another uuid means this run lost the
                    // channel; breaking leaves needReconnect false, so run ends.
                    if (channelMsgDto == null || !channelMsgDto.getUuid().equals(uuid)) {
                        log.warn("!!!!! grab break. channelId[{}]", channelId);
                        break;
                    }
                    heartBeatService.sendChannelHeartBeat(channelId, uuid);
                } catch (Exception e) {
                    log.info("!!!!! grab HeartBeat exception. channelId[{}]", channelId);
                    log.error("grab HeartBeat exception. " + e.getMessage(), e);
                }
                lastHeartBeatSentTime = System.currentTimeMillis();
                updateThreadConfig();
            }
            log.trace(">>>>> grab, grabImage start. channelId[{}]", channelId);
            videoRunningCache.put(channelId, uuid, videoConfigDto.getChannelName());
            Frame f = null;
            try {
                f = grabber.grabImage();
            } catch (FFmpegFrameGrabber.Exception e) {
                log.info(e.getMessage());
            }
            log.trace(">>>>> grab, grabImage end. channelId[{}]", channelId);
            if (f == null || f.image == null) {
                // Example: last image at 100000 ms and now 130001 ms gives 30001 > 30000, so the
                // handler gets a GRAB_NO_FRAME call with no image and run reconnects.
                if (System.currentTimeMillis() - lastHasImageTime > 30 * 1000) {
                    log.error("!!!!! grab, break with no image. channelId[{}]", channelId);
                    needReconnect = true;
                    handle(null, "GRAB_NO_FRAME");
                    break;
                }
                continue;
            }
            lastHasImageTime = System.currentTimeMillis();
            noImageCount = 0;
            log.trace(">>>>> grab, new frame. channelId[{}]", channelId);
            boolean gotoSaveImage = takePhotoCache.get(channelId);
            // Example: last handle ended at 10000, interval 2000, now 11500 leaves 500 ms, so the
            // frame is dropped unless a photo was requested.
            long handleRemainTime = lastSent2HandlerTime + captureIntervalTime - System.currentTimeMillis();
            boolean gotoHandle = handleRemainTime <= 0;

            if (!gotoSaveImage && !gotoHandle) {
                log.trace(">>>>> grab, continue, handleRemainTime[{}]. channelId[{}]", handleRemainTime, channelId);
                continue;
            }
            log.trace(">>>>> grab, go to process, gotoSaveImage[{}] gotoHandle[{}]. channelId[{}]",
                    gotoSaveImage, gotoHandle, channelId);
            // Only frames that will be saved or handled are converted, so the frame cache is fed
            // at that same rate.
            BufferedImage image = frameToBufferedImage(f);
            //缓存图片
            rtspFrameCache.put(videoConfigDto.getTenantId(), channelId, videoConfigDto.getChannelNum(), image, System.currentTimeMillis());
            log.trace(">>>>> grab, new image. channelId[{}]", channelId);
            if (gotoSaveImage) {
                saveImage(image);
            }
            if (gotoHandle) {
                handle(image, null);
            }
        }
        log.info(">>>>> grab end. channelId[{}]", channelId);
    }

    private void updateThreadConfig() {
        // Overwrites captureIntervalTime with the raw configured value, so a scheduler-adjusted
        // interval lasts only until the next minute's refresh.
        videoConfigDto = configCache.get(channelId);
        captureIntervalTime = videoConfigDto.getCaptureInterval();
    }

    private BufferedImage frameToBufferedImage(Frame frame) {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        return converter.getBufferedImage(frame);
    }

    private void saveImage(BufferedImage image) {

        try {
            // The take-photo flag is cleared only after the worker accepts the mission, so a
            // failed submit leaves it set and the next processed frame tries again.
            savePicWorker.execute(new MissionDto(image, videoConfigDto, null, null, System.currentTimeMillis()));
            takePhotoCache.put(channelId, false);
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

    private void handle(BufferedImage image, String errorCode) {
        log.trace(">>>>> handle. channelId[{}] errorCode[{}]", channelId, errorCode);
        // One timestamp names the debug file and goes to the scheduler, so both refer to the same
        // capture.
        long capturedTime = System.currentTimeMillis();
        saveImageToLocal(image, capturedTime);
        try {
            handlerScheduler.handle(videoConfigDto, image, capturedTime, errorCode);

        } catch (Exception e) {
            log.error("!!!!! handle, exception. channelId[{}]", channelId);
            log.error("handle, exception. " + e.toString(), e);
        }
        log.trace(">>>>> handle, end. channelId[{}] errorCode[{}]", channelId, errorCode);
        // Stamped after the scheduler returns, so the interval counts from the end of handling,
        // not from capture.
        lastSent2HandlerTime = System.currentTimeMillis();
        this.captureIntervalTime = getCaptureIntervalTime(captureIntervalTime);
    }

    private long getCaptureIntervalTime(long currInterval) {
        //截图间隔
        return handlerScheduler.getCaptureIntervalTime(videoConfigDto.getCaptureInterval(), currInterval);
    }

    private void saveImageToLocal(BufferedImage image, long capturedTime) {
        // No-frame calls carry no image, so nothing is written for them.
        if (image == null) {
            return;
        }
        VideoChannelDebugDto debugDto = debugCache.get(channelId);
        // Files are written only when the channel's debug settings explicitly enable image
        // storing; missing settings count as off.
        if (debugDto == null || debugDto.getEnableImageStore() == null || !debugDto.getEnableImageStore()) {
            return;
        }

        try {
            String fileName = capturedTime + ".jpg";
            // The path is relative to the working directory, as images/<channelId>/<millis>.jpg.
            ImageUtil.imageToFile(image, "jpg", "images" + File.separator + channelId + File.separator + fileName);
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }
}
