/*
 * Runs one channel's capture loop on a VortexStreamGrabber, pulling an image only once the handler
 * interval has elapsed. Each pulled image goes to the handler scheduler and the shared frame
 * cache, and to the save worker when a photo is requested. run registers the channel as running
 * but not connected, then calls capture while needReconnect is set. capture makes up to five
 * connect attempts, recording the connected state after each, and hands the grabber to grab. grab
 * polls with short sleeps, renews the heartbeat each minute, and leaves on a cleared flag, a
 * heartbeat with another uuid, or 30 seconds without an image.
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
import com.valdanix.ai.mts.ffmpeg.VortexStreamGrabber;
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
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamCaptor implements ICaptor {
    private static final Logger log = LoggerFactory.getLogger(StreamCaptor.class);
    /**
     * Looked up once from the Spring context when the class loads and shared by every instance, so
     * the context must be ready first.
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
     * Passed through to the grabber on each connect attempt.
     */
    private final Boolean enableLog;
    private String uuid;
    /**
     * Starts true so run enters its loop; capture clears it at once and only grab's no-image
     * timeout sets it again, so a failed connect ends run.
     */
    private boolean needReconnect = true;
    private long lastHeartBeatSentTime = 0;
    private long lastHasImageTime = 0;
    private long lastSent2HandlerTime = 0;
    private VedioConfigDto videoConfigDto;
    /**
     * Milliseconds between handler calls, from config and then adjusted by the scheduler after
     * each handle.
     */
    long captureIntervalTime = 0;

    public StreamCaptor(String channelId, String streamAddress) {
        this(channelId, streamAddress, false, false);
    }

    public StreamCaptor(String channelId, String streamAddress, Boolean useKeyFrame, Boolean enableLog) {
        this.channelId = channelId;
        this.streamAddress = streamAddress;
        this.useKeyFrame = useKeyFrame;
        this.enableLog = enableLog;
        videoConfigDto = configCache.get(channelId);
    }

    @Override
    public void run() {
        // A fresh uuid per run lets grab's heartbeat check detect another captor taking over the
        // channel.
        uuid = UUID.randomUUID().toString();
        log.info(">>>> run, listen start. channelId[{}] uuid[{}] useKeyFrame[{}]", channelId, uuid, useKeyFrame);
        // Another run already holds the channel, so this one leaves before registering anything.
        if (videoRunningCache.isVideoRunning(channelId)) {
            log.info("end listen channelId[{}] uuid[{}]", channelId, uuid);
            return;
        }
        RunningWay.channelRunningWay.getAndIncrement();
        MtsMonitorServiceImpl.flagMap.put(channelId, true);
        videoRunningCache.put(channelId, uuid, videoConfigDto.getChannelName());
        // Marks the channel as not connected until capture's first attempt succeeds.
        videoRunningCache.putConnected(channelId, videoConfigDto.getChannelCode(), false);
        lastHeartBeatSentTime = 0;
        while (needReconnect) {
            try {
                capture();
            } catch (Exception e) {
                log.error("!!!!! run exception. channelId[{}] uuid[{}]", channelId, uuid);
                log.error("!!!!! run exception. " + e.getMessage(), e);
            }
        }
        // Undoes the counter, heartbeat and running-cache registration, keyed by channel and this
        // run's uuid.
        RunningWay.channelRunningWay.getAndDecrement();
        heartBeatService.drop(channelId, uuid);
        videoRunningCache.drop(channelId, uuid);
        log.info(">>>> run, listen end. channelId[{}] uuid[{}]", channelId, uuid);
    }

    @Override
    public void capture() throws Exception {
        log.info(">>>> capture, start. channelId[{}],streamAddress[{}]", channelId, streamAddress);
        needReconnect = false;
        heartBeatService.sendChannelHeartBeat(channelId, uuid);
        lastHeartBeatSentTime = System.currentTimeMillis();
        VortexStreamGrabber grabber = null;
        int tryTime = 0;
        boolean connectSuccess = false;
        // Up to five attempts with no pause; the connected flag in the running cache follows the
        // latest attempt's outcome.
        while (tryTime < 5 && !connectSuccess) {
            try {
                log.info(">>>> startGrab channelId[{}],streamAddress[{}] ", channelId, streamAddress);
                grabber = new VortexStreamGrabber(channelId, streamAddress, useKeyFrame, enableLog);
                connectSuccess = true;
                videoRunningCache.putConnected(channelId, videoConfigDto.getChannelCode(), true);
            } catch (Exception e) {
                videoRunningCache.putConnected(channelId, videoConfigDto.getChannelCode(), false);
                log.error("!!!!! startGrab exception. channelId[{}],streamAddress[{}] ", channelId, streamAddress);
                log.error("!!!!! startGrab. " + e.getMessage(), e);
                if (grabber != null) {
                    grabber.close();
                }
                ++tryTime;
            }
        }
        log.info(">>>> connect result[{}]. channelId[{}] streamAddress[{}]", connectSuccess, channelId, streamAddress);
        // A failed connect throws without calling the alarm service; with needReconnect already
        // false, run then ends.
        if (!connectSuccess) {
            throw new VortexException("rtsp connect failed:" + streamAddress);
        } else {
            try {
                alarmService.release(channelId);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        // The grabber connects by reading a first image, so the no-image clock starts here.
        lastHasImageTime = System.currentTimeMillis();
        // Resets captureIntervalTime to the configured value before grabbing, dropping any earlier
        // scheduler adjustment.
        updateThreadConfig();
        try {
            grab(grabber);
        } catch (Exception e) {
            log.error("!!!!! capture, grab exception. channelId[{}]", channelId);
            log.error("!!!!! capture, grab exception. " + e.getMessage(), e);
        }
        // Reached whether grab returns or throws, so the grabber is closed on every exit from the
        // loop.
        if (grabber != null) {
            grabber.close();
            log.warn("!!!!! grabber closed. channelId[{}]", channelId);
        }
        log.info(">>>> capture, end. channelId[{}] ", channelId);
    }

    private void grab(VortexStreamGrabber grabber) throws Exception {
        log.info(">>>>> grab start. channelId[{}]", channelId);
        while (MtsMonitorServiceImpl.flagMap.get(channelId)) {
            // Once a minute: confirm ownership, renew the heartbeat and reload config; failures
            // are logged and the timer still advances.
            if (System.currentTimeMillis() - lastHeartBeatSentTime > 60 * 1000) {
                try {
                    ChannelMsgDto channelMsgDto = heartBeatService.getStatus(channelId);
                    // A missing status or another uuid means this run lost the channel; breaking
                    // leaves needReconnect false, so run ends.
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
            // Example: last handle ended at 10000, interval 2000, now 11500 leaves 500 ms, so the
            // loop sleeps 40 ms without pulling an image; a pending photo request also waits until
            // the handler is due.
            long handleRemainTime = lastSent2HandlerTime + captureIntervalTime - System.currentTimeMillis();
            if (handleRemainTime > 0) {
                log.trace(">>>>> grab, continue, handleRemainTime[{}]. channelId[{}]", handleRemainTime, channelId);
                TimeUnit.MILLISECONDS.sleep(40);
                continue;
            }
            BufferedImage image = null;
            try {
                // A failed pull is treated like a missing image and measured against the 30 second
                // timeout below.
                image = grabber.grabImage();
                log.trace(">>>>> grab, grabImage end. channelId[{}]", channelId);
            } catch (Exception e) {
                log.trace(">>>>> grab, grabImage failed. channelId[{}]", channelId);
            }
            if (image != null) {
                lastHasImageTime = System.currentTimeMillis();
                log.trace(">>>>> grab, new frame. channelId[{}]", channelId);
                // Every image pulled here is already due for the handler, so only the photo flag
                // decides the extra save.
                boolean gotoSaveImage = takePhotoCache.get(channelId);
                boolean gotoHandle = true;
                log.trace(">>>>> grab, go to process, gotoSaveImage[{}] gotoHandle[{}]. channelId[{}]",
                        gotoSaveImage, gotoHandle, channelId);
                //缓存图片
                rtspFrameCache.put(videoConfigDto.getTenantId(), channelId, videoConfigDto.getChannelNum(), image, System.currentTimeMillis());
                log.trace(">>>>> rtspFrameCache put new image. channelId[{}]", channelId);
                if (gotoSaveImage) {
                    saveImage(image);
                }
                handle(image, null);
                // Skips the timeout check and the 50 ms sleep, so the next pass starts at once
                // with the interval check.
                continue;
            }
            // Example: last image at 100000 ms and now 131000 ms gives 31000 > 30000, so a
            // GRAB_NO_FRAME call is sent and run reconnects.
            if (System.currentTimeMillis() - lastHasImageTime > 30 * 1000) {
                log.error("!!!!! grab, break with 30s no image. channelId[{}]", channelId);
                needReconnect = true;
                handle(null, "GRAB_NO_FRAME");
                break;
            }

            // Short pause between failed pulls so an empty stream does not spin.
            TimeUnit.MILLISECONDS.sleep(50);
        }
        log.info(">>>>> grab end. channelId[{}]", channelId);
    }

    private void updateThreadConfig() {
        videoConfigDto = configCache.get(channelId);
        // Replaces any scheduler-adjusted interval with the configured one, once per capture and
        // once per minute.
        captureIntervalTime = videoConfigDto.getCaptureInterval();
    }

    private void saveImage(BufferedImage image) {

        try {
            savePicWorker.execute(new MissionDto(image, videoConfigDto, null, null, System.currentTimeMillis()));
            // Cleared only after the worker accepts the mission, so a failed submit keeps the
            // request for the next image.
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
        // Stamped after handling, so the next interval counts from when the scheduler returned.
        lastSent2HandlerTime = System.currentTimeMillis();
        // The scheduler derives the next interval from the configured value and the current one.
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
        // Files are written only when debug settings explicitly enable image storing; missing
        // settings count as off.
        if (debugDto == null || debugDto.getEnableImageStore() == null || !debugDto.getEnableImageStore()) {
            return;
        }

        try {
            String fileName = capturedTime + ".jpg";
            // Relative to the working directory, as images/<channelId>/<millis>.jpg.
            ImageUtil.imageToFile(image, "jpg", "images" + File.separator + channelId + File.separator + fileName);
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }
}
