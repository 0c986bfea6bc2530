/*
 * Captures images for a channel by asking YsPlatApiUtil.manualCapture for a picture URL and
 * downloading it, at an interval the handler scheduler sets. run() claims the channel and drives
 * capture(). capture() loads the config, records this run in the running cache, and then loops
 * with a heartbeat check each minute and 50 ms waiting steps. capture0() fetches one image through
 * getImage(), which turns any failure into null. It reports each image to the handler at once, but
 * reports failures only after ten in a row. Each downloaded image can also be stored locally for
 * debugging or queued for upload on request.
 */
package com.valdanix.ai.mts.captor;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.ChannelMsgDto;
import com.valdanix.ai.commons.dto.VideoChannelDebugDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.cache.RunningWay;
import com.valdanix.ai.mts.cache.MtsVideoChannelDebugCache;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.cache.VideoRunningCache;
import com.valdanix.ai.mts.cache.VideoTakePhotoCache;
import com.valdanix.ai.mts.dto.MissionDto;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.IHeartBeatService;
import com.valdanix.ai.mts.service.MtsMonitorServiceImpl;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.mts.util.YsPlatApiUtil;
import com.valdanix.ai.mts.worker.SavePicWorker;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YsPlatHttpCaptor implements ICaptor {

    private static final Logger log = LoggerFactory.getLogger(YsPlatHttpCaptor.class);

    /**
     * Looked up once, when the class is initialized, and shared by every instance, so the Spring
     * context must be available before the class is first loaded.
     */
    public static HandlerScheduler handlerScheduler = SpringContextHolder.getBean(HandlerScheduler.class);
    public static IHeartBeatService heartBeatService = SpringContextHolder.getBean(IHeartBeatService.class);
    public static MtsVideoChannelDebugCache debugCache = SpringContextHolder.getBean(MtsVideoChannelDebugCache.class);
    public static VideoTakePhotoCache takePhotoCache = SpringContextHolder.getBean(VideoTakePhotoCache.class);
    public static SavePicWorker savePicWorker = SpringContextHolder.getBean(SavePicWorker.class);
    public static VideoConfigCache configCache = SpringContextHolder.getBean(VideoConfigCache.class);
    public static VideoRunningCache videoRunningCache = SpringContextHolder.getBean(VideoRunningCache.class);

    private final String channelId;
    private String uuid;
    private long lastHeartBeatSentTime;
    /**
     * Null until capture() loads it; reloaded on each successful heartbeat.
     */
    private VedioConfigDto videoConfigDto;
    /**
     * Number of grabs in a row that gave no image; reset by a good image and after each
     * GRAB_NO_FRAME report.
     */
    private int noImageCnt;

    public YsPlatHttpCaptor(String channelId) {
        this.channelId = channelId;
    }

    @Override
    public void run() {
        uuid = UUID.randomUUID().toString();
        log.info("start listen channelId[{}] uuid[{}]", channelId, uuid);
        // Returns at once if the channel already has a running record, before the counter or the
        // flag is changed.
        if (videoRunningCache.isVideoRunning(channelId)) {
            log.info("end listen channelId[{}] uuid[{}]", channelId, uuid);
            return;
        }
        // Whatever capture() throws is caught below, so the decrement and both drops always follow
        // this increment.
        RunningWay.channelRunningWay.getAndIncrement();
        MtsMonitorServiceImpl.flagMap.put(channelId, true);
        try {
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
        // The config is first read here, not in the constructor, and it must be present, because
        // the running record and the interval below are read from it.
        updateThreadConfig();

        // 记录抓图线程
        videoRunningCache.put(channelId, uuid, videoConfigDto.getChannelName());

        // 两次抓图的时间间隔
        long captureIntervalTime = videoConfigDto.getCaptureInterval();
        // 最后抓图时间
        long lastGrabTime = 0L;

        // Only a false flag, an interrupt or a heartbeat record without this uuid ends the loop,
        // because capture0 always returns true.
        while (MtsMonitorServiceImpl.flagMap.get(channelId)) {
            try {
                // 1分钟内必须进行心跳
                long curr = System.currentTimeMillis();
                // More than 60 s after the last heartbeat, the record is checked before the next
                // grab.
                if (curr - lastHeartBeatSentTime > 60 * 1000L) {
                    // 查询是否需要终止
                    try {
                        log.info("channelId[{}] uuid[{}], start to check heartbeat", channelId, uuid);
                        ChannelMsgDto channelMsgDto = heartBeatService.getStatus(channelId);
                        // A missing record or another uuid ends capture(); run() then drops this
                        // uuid's heartbeat and running entries.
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
                        // A failed check leaves lastHeartBeatSentTime unchanged, so it is tried
                        // again after 50 ms.
                        TimeUnit.MILLISECONDS.sleep(50L);
                        continue;
                    }
                }

                // With lastGrabTime at 0 the first grab is immediate; after that, the wait counts
                // from the end of the previous grab.
                long remainTime = lastGrabTime + captureIntervalTime - System.currentTimeMillis();
                if (remainTime > 0) {
                    TimeUnit.MILLISECONDS.sleep(50L);
                    continue;
                }
                // 进行抓图
                boolean continueGrab = capture0();
                if (continueGrab) {
                    lastGrabTime = System.currentTimeMillis();
                    captureIntervalTime = getCaptureIntervalTime(channelId, captureIntervalTime); // 调度间隔
                } else {
                    log.warn("channelId[{}] exit now, would not continue to grab image", channelId);
                    break;
                }
            } catch (InterruptedException e) {
                // The interrupt status is restored before leaving; other exceptions are logged and
                // the loop goes on.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Gets the next wait from the handler scheduler, using the base interval in the current config
     * and the wait just used; channelId is only logged.
     */
    private long getCaptureIntervalTime(String channelId, long currInterval) {
        Integer baseInterval = videoConfigDto.getCaptureInterval();
        long newTime = handlerScheduler.getCaptureIntervalTime(baseInterval, currInterval);
        log.info("channelId[{}] baseInterval[{}], last interval[{}], new interval[{}]", channelId, baseInterval, currInterval, newTime);
        return newTime;
    }

    /**
     * Counts missing images instead of stopping. For example, nine null images in a row only log
     * warnings; the tenth sends GRAB_NO_FRAME to the handler and resets the count, and any image
     * in between resets it to 0.
     */
    private boolean capture0() {
        long startTimeMillis = System.currentTimeMillis();
        BufferedImage image = getImage();
        log.debug("channelId[{}] new image captured result is [{}], cost [{}] ms", channelId, image != null, (System.currentTimeMillis() - startTimeMillis));
        if (image == null) {
            log.warn("channelId[{}] cannot get image, count[{}]", channelId, noImageCnt);
            noImageCnt++;
            if (noImageCnt >= 10) {
                log.error("channelId[{}] cannot get frame , will reconnect", channelId);
                noImageCnt = 0;
                handle(null, "GRAB_NO_FRAME");
            }
        } else {
            noImageCnt = 0;
            handle(image, null);
        }
        return true;
    }

    private void updateThreadConfig() {
        videoConfigDto = configCache.get(channelId);
    }

    /**
     * Turns every exception from the API call or the download into null, so capture0() counts it
     * as a missing image.
     */
    private BufferedImage getImage() {
        try {
            return getImage0();
        } catch (Exception e) {
            log.error("channelId[" + channelId + "]:" + e.toString(), e);
            return null;
        }
    }

    /**
     * Asks for a picture URL using the device serial, channel number and access token from the
     * config, downloads the picture and passes it to saveImage before returning it.
     */
    private BufferedImage getImage0() throws Exception {
        // 1.手动抓图
        long start = System.currentTimeMillis();
        log.debug("channelId[{}] call ysCapture begin", channelId);
        String deviceSerial = videoConfigDto.getChannelId();
        String channelNo = videoConfigDto.getChannelNum();
        String picUrl = YsPlatApiUtil.manualCapture(deviceSerial, channelNo, videoConfigDto.getAccessToken());
        log.debug("channelId[{}] call ysCapture end, cost {}ms. {}", channelId, (System.currentTimeMillis() - start), picUrl);
        // A blank URL gives null with no download or save.
        if (StringUtils.isBlank(picUrl)) {
            log.error("图片URL为空. channelId[{}]", channelId);
            return null;
        }
        // 2.使用url生成图片
        start = System.currentTimeMillis();
        log.debug("channelId[{}] image generate begin", channelId);
        URLConnection connection = new URL(picUrl).openConnection();
        // Only the read timeout is set, 5000 ms for each read on the connection.
        connection.setReadTimeout(5000);
        BufferedImage image;
        try (InputStream in = connection.getInputStream()) {
            // ImageIO.read returns null when no registered reader recognizes the data, so a
            // download can succeed and still give no image.
            image = ImageIO.read(in);
        }
        log.debug("channelId[{}] image generate end, cost {}ms", channelId, (System.currentTimeMillis() - start));

        // Saving happens inside the download step, so it runs only when a URL came back and the
        // download finished without an exception.
        saveImage(image, picUrl);

        return image;
    }

    /**
     * save image to server
     */
    private void saveImage(BufferedImage image, String picUrl) {
        // 存储到本地，用于调试
        try {
            VideoChannelDebugDto debugDto = debugCache.get(channelId);
            // Local copies are written only while the channel's debug entry has enableImageStore
            // set to true, to images/<channelId>/<millis>_<channelId>.jpg.
            if (debugDto != null && debugDto.getEnableImageStore() != null && debugDto.getEnableImageStore()) {
                String fileName = System.currentTimeMillis() + "_" + channelId + ".jpg";
                ImageUtil.imageToFile(image, "jpg", "images" + File.separator + channelId + File.separator + fileName);
                log.info("debug image saved to local. channelId[{}], picUrl[{}], fileName[{}]", channelId, picUrl, fileName);
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        }

        try {
            // 存储到服务器
            if (image != null && takePhotoCache.get(channelId)) {
                log.info("channelId[{}] new image saved for capture using", channelId);
                savePicWorker.execute(new MissionDto(image, videoConfigDto, null, null, System.currentTimeMillis()));
                // Clearing the flag after queueing makes one request give one upload; if execute
                // throws, the flag stays set for the next image.
                takePhotoCache.put(channelId, false);
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

    /**
     * Passes the result to the handler scheduler with the current time; its exceptions are logged
     * here so they never end the capture loop.
     */
    private void handle(BufferedImage image, String errorCode) {
        try {
            handlerScheduler.handle(videoConfigDto, image, System.currentTimeMillis(), errorCode);
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

}
