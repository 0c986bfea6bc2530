/*
 * Captures pictures for a channel by asking a video platform's HTTP API for a snapshot URL,
 * downloading the picture and passing it to the handler scheduler. run() checks the running cache,
 * sets the monitor flag and calls capture(), then drops the heartbeat and running entries.
 * capture() loops on the monitor flag and checks heartbeat ownership every 60 seconds. It grabs
 * whenever the capture interval has passed, and the scheduler supplies each next interval. A
 * downloaded picture may also be stored locally for debugging or sent to a save worker when a
 * photo has been requested.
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
import com.valdanix.ai.mts.util.IscArtemisApiUtil;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.mts.worker.SavePicWorker;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抓拍 - 海康接口
 */
public class HikPlatHttpCaptor implements ICaptor {

    /** 日志 */
    private static final Logger log = LoggerFactory.getLogger(HikPlatHttpCaptor.class);


    /**
     * These static beans are looked up once, when the class is first loaded, so the Spring context
     * must already hold them by then.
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
    private String uuid;
    private long lastHeartBeatSentTime;
    private VedioConfigDto videoConfigDto;

    /**
     * Consecutive failed fetches; reset when a picture arrives or when the count reaches 10.
     */
    private int noImageCnt;

    public HikPlatHttpCaptor(String channelId, String platAddress, String appKey, String appSecret) {
        this.channelId = channelId;
        this.platAddress = platAddress;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    @Override
    public void run() {
        uuid = UUID.randomUUID().toString();
        log.info("start listen channelId[{}] uuid[{}]", channelId, uuid);
        // The running entry is not written here but inside capture(), after the config is loaded.
        if (videoRunningCache.isVideoRunning(channelId)) {
            log.info("end listen channelId[{}] uuid[{}]", channelId, uuid);
            return;
        }
        RunningWay.channelRunningWay.getAndIncrement();
        MtsMonitorServiceImpl.flagMap.put(channelId, true);
        try {
            capture();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Decremented once capture() returns; its exceptions were logged just above.
        RunningWay.channelRunningWay.getAndDecrement();

        // 结束任务 清理环境
        heartBeatService.drop(channelId, uuid);
        videoRunningCache.drop(channelId, uuid);

        log.info("end listen channelId[{}] uuid[{}]", channelId, uuid);
    }

    @Override
    public void capture() throws Exception {
        heartBeatService.sendChannelHeartBeat(channelId, uuid);
        lastHeartBeatSentTime = System.currentTimeMillis();

        this.updateThreadConfig();

        // Needs the config loaded just above for the channel name.
        videoRunningCache.put(channelId, uuid, videoConfigDto.getChannelName());

        long captureIntervalTime = videoConfigDto.getCaptureInterval();
        // Backdates the last grab by a random share of the interval, so the first grab comes after
        // a random delay between 0 and one interval; e.g. an interval of 10000 ms and a random 0.3
        // make the first grab about 7000 ms after start, so channels started together do not all
        // grab at once.
        long lastGrabTime = System.currentTimeMillis() - Math.round(captureIntervalTime * Math.random());
        while (MtsMonitorServiceImpl.flagMap.get(channelId)) {
            try {
                // A heartbeat record that is missing or names another uuid ends the loop.
                if(System.currentTimeMillis() - lastHeartBeatSentTime > 60000) {
                    try {
                        log.info("channelId[{}] uuid[{}], start to check heartbeat", channelId, uuid);
                        ChannelMsgDto channelMsgDto = heartBeatService.getStatus(channelId);
                        if (channelMsgDto == null || !channelMsgDto.getUuid().equals(uuid)) {
                            log.warn("channelId[{}] uuid[{}], invalid heartBeat record: {}", channelId, uuid, JSON.toJSONString(channelMsgDto));
                            break;
                        }
                        heartBeatService.sendChannelHeartBeat(channelId, uuid);
                        lastHeartBeatSentTime = System.currentTimeMillis();
                        // Only the config object is refreshed; captureIntervalTime keeps following
                        // the scheduler's values, while getCaptureIntervalTime reads the new base
                        // interval.
                        this.updateThreadConfig();
                        log.info("channelId[{}] uuid[{}], heartBeat succeed", channelId, uuid);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        log.info("channelId[{}] uuid[{}], heartBeat failed", channelId, uuid);
                        TimeUnit.MILLISECONDS.sleep(50);
                        // Retries the heartbeat after 50 ms, because lastHeartBeatSentTime was not
                        // updated.
                        continue;
                    }
                }
                // Polls every 50 ms until the interval since the last grab has elapsed.
                long remainTime = (lastGrabTime + captureIntervalTime) - System.currentTimeMillis();
                if(remainTime > 0){
                    TimeUnit.MILLISECONDS.sleep(50);
                    continue;
                }

                boolean continueGrab = capture0();
                if (continueGrab) {
                    // Set after fetching and handling, so the interval is measured from the end of
                    // one capture to the start of the next.
                    lastGrabTime = System.currentTimeMillis();
                    captureIntervalTime = getCaptureIntervalTime(channelId, captureIntervalTime);
                } else {
                    log.warn("channelId[{}] exit now, would not continue to grab image", channelId);
                    break;
                }
            } catch (Exception e) {
                // Any other failure in an iteration is logged and the loop goes on.
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The base interval comes from the current config; the scheduler derives the next interval
     * from it and the previous one.
     */
    private long getCaptureIntervalTime(String channelId, long currInterval){
        Integer baseInterval = videoConfigDto.getCaptureInterval();
        long newTime = handlerScheduler.getCaptureIntervalTime(baseInterval, currInterval);
        log.info("channelId[{}] baseInterval[{}], last interval[{}], new interval[{}]", channelId, baseInterval, currInterval, newTime);
        return newTime;
    }

    private boolean capture0() {
        boolean continueGrab = true;
        long startTimeMillis = System.currentTimeMillis();
        BufferedImage image = getImage();
        log.debug("channelId[{}] new image captured result is [{}], cost [{}] ms", channelId, image != null, System.currentTimeMillis() - startTimeMillis);

        // A failed fetch is retried at the next interval; on the tenth failure in a row the
        // handler gets a null image with GRAB_NO_FRAME and counting restarts.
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
        return continueGrab;
    }

    private void updateThreadConfig() {
        videoConfigDto = configCache.get(channelId);
    }

    /**
     * Any error while fetching becomes null, which capture0 counts as a failed fetch.
     */
    private BufferedImage getImage() {
        try {
            return getImage0();
        } catch (Exception e) {
            log.error("channelId[" + channelId + "]:" + e.toString(), e);
            return null;
        }
    }

    private BufferedImage getImage0() throws Exception {
        long start = System.currentTimeMillis();
        log.debug("channelId[{}] call isc begin", channelId);
        // Passes the config's channel id, not the captor's channelId field, to the snapshot call.
        String picUrl = IscArtemisApiUtil.manualCapture(platAddress, appKey, appSecret, videoConfigDto.getChannelId());
        log.debug("channelId[{}] call isc end, cost {}ms. {}", channelId, System.currentTimeMillis() - start, picUrl);

        // A blank URL counts as a failed fetch.
        if (StringUtils.isBlank(picUrl)) {
            log.error("图片URL为空. channelId[{}]", channelId);
            return null;
        }

        start = System.currentTimeMillis();
        log.debug("channelId[{}] image generate begin", channelId);
        BufferedImage image;
        URLConnection connection = new URL(picUrl).openConnection();
        trustAllHosts(connection);
        // 5-second read timeout for the picture download.
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            // ImageIO.read returns null when no registered reader recognises the data, and
            // capture0 then counts a failed fetch.
            image = ImageIO.read(in);
        }
        log.debug("channelId[{}] image generate end, cost {}ms", channelId, System.currentTimeMillis() - start);
        // The debug copy and the photo request are served before the picture reaches the handler.
        saveImage(image, picUrl);
        return image;
    }

    private void saveImage(BufferedImage image, String picUrl) {
        try {
            VideoChannelDebugDto debugDto = debugCache.get(channelId);
            // The debug copy goes to images/<channelId>/<millis>_<channelId>.jpg when image
            // storage is enabled for the channel.
            if (debugDto != null && debugDto.getEnableImageStore() != null && debugDto.getEnableImageStore()) {
                String fileName = System.currentTimeMillis() + "_" + channelId + ".jpg";
                ImageUtil.imageToFile(image, "jpg", "images" + File.separator + channelId + File.separator + fileName);
                log.info("debug image saved to local. channelId[{}], picUrl[{}], fileName[{}]"
                        , channelId, picUrl, fileName);
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        }

        try {
            // One picture serves a pending photo request, and the flag is then reset to false so
            // later pictures are not sent.
            if (image != null && takePhotoCache.get(channelId)) {
                log.info("channelId[{}] new image saved for capture using", channelId);
                savePicWorker.execute(new MissionDto(image, videoConfigDto, null, null, System.currentTimeMillis()));
                takePhotoCache.put(channelId, false);
            }
        } catch (Exception e) {
            log.error(e.toString(), e);
        }

    }

    /**
     * Handler failures are logged only, so the loop keeps running.
     */
    private void handle(BufferedImage image, String errorCode) {
        try {
            handlerScheduler.handle(videoConfigDto, image, System.currentTimeMillis(), errorCode);
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

    /**
     * 取图连接信任所有ssl，不进行证书校验；只设本连接，不改进程内其他连接的默认设置
     */
    private static void trustAllHosts(URLConnection connection) {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[]{};
            }

            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s)
                    throws CertificateException {
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s)
                    throws CertificateException {
            }
        }
        };
        // Install the all-trusting trust manager
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier(DO_NOT_VERIFY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // never verify the host name
    private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

}
