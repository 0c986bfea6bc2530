/*
 * Runs one analysis pass over a video file for a channel, grabbing frames with FFmpeg and passing
 * a sampled subset to the handler scheduler. run() claims the channel in the running cache and
 * calls capture(). It then releases the grabber and drops the heartbeat and running entries.
 * capture() resumes from the frame position stored by the process service and steps through frames
 * by a stride taken from the channel config, reporting progress back at most once per percent. The
 * loop stops when all frames are read, when the monitor flag for the channel turns false, or when
 * the heartbeat record no longer names this run's uuid.
 */
package com.valdanix.ai.mts.captor;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.ChannelMsgDto;
import com.valdanix.ai.commons.dto.VideoChannelDebugDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.dto.VideoFileProcessUpdateDto;
import com.valdanix.ai.commons.enums.CaptureIntervalTypeEnum;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.cache.RunningWay;
import com.valdanix.ai.mts.cache.MtsVideoChannelDebugCache;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.cache.VideoRunningCache;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.service.IHeartBeatService;
import com.valdanix.ai.mts.service.IVideoFileProcessService;
import com.valdanix.ai.mts.service.MtsMonitorServiceImpl;
import com.valdanix.ai.mts.util.SpringContextHolder;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCaptor implements ICaptor {

    /** 日志 */
    private static final Logger log = LoggerFactory.getLogger(FileCaptor.class);


    /**
     * These static beans are looked up once, when the class is first loaded, so the Spring context
     * must already hold them by then.
     */
    public static HandlerScheduler handlerScheduler = SpringContextHolder.getBean(HandlerScheduler.class);
    public static IHeartBeatService heartBeatService = SpringContextHolder.getBean(IHeartBeatService.class);
    public static MtsVideoChannelDebugCache debugCache = SpringContextHolder.getBean(MtsVideoChannelDebugCache.class);
    public static VideoConfigCache configCache = SpringContextHolder.getBean(VideoConfigCache.class);
    public static IVideoFileProcessService videoFileProcessService = SpringContextHolder.getBean(IVideoFileProcessService.class);
    public static VideoRunningCache videoRunningCache = SpringContextHolder.getBean(VideoRunningCache.class);

    private final String channelId;
    private final String filePath;
    /**
     * Random id created at the start of each run(), passed with the channel id to every heartbeat
     * and running-cache call, and compared with the stored heartbeat owner to detect that another
     * run now holds the channel.
     */
    private String uuid;
    private long lastHeartBeatSentTime = 0;
    private VedioConfigDto videoConfigDto;
    private CaptureIntervalTypeEnum captureIntervalType = CaptureIntervalTypeEnum.frame;
    private Integer captureInterval = 0;

    /**
     * Version read from the file config; hasProcessed() and getPreFrameFlag() compare it with the
     * stored version to decide whether stored progress applies to this run.
     */
    private int processVersion = 0;
    private int frameCount = 0;
    /**
     * 1-based index of the next frame to analyse, matched against frameIndex; it is also the value
     * persisted as progress.
     */
    private int frameFlag = 0;
    /**
     * Progress ratio at which the next report is sent; it starts at 0, so the first call with a
     * non-negative rate reports.
     */
    private double nextUpdateProcessRate = 0;
    private FFmpegFrameGrabber grabber;

    public FileCaptor(String channelId, String filePath) {
        this.channelId = channelId;
        this.filePath = filePath;
        // Loaded here because run() reads the channel name before capture() refreshes the config.
        this.videoConfigDto = configCache.get(channelId);
    }


    @Override
    public void run() {
        uuid = UUID.randomUUID().toString();
        log.info(">>>> run, listen start. channelId[{}] uuid[{}]", channelId, uuid);

        // 检查
        if (videoRunningCache.isVideoRunning(channelId)) {
            log.info("end listen channelId[{}] uuid[{}]", channelId, uuid);
            return;
        }

        // The counter, flag and running entry are set only after the running check passes; capture
        // exceptions are caught, so the decrement below runs after every capture.
        RunningWay.fileRunningWay.getAndIncrement();
        // The capture loop runs while this flag is true, so setting it to false elsewhere ends the
        // loop at its next check.
        MtsMonitorServiceImpl.flagMap.put(channelId, true);
        videoRunningCache.put(channelId, uuid, videoConfigDto.getChannelName());

        try {
            capture();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Releases the grabber whether capture returned or threw; it does nothing when stored
        // progress showed the file done before any grabber was created.
        releaseGrab();
        RunningWay.fileRunningWay.getAndDecrement();

        // 结束任务 清理环境
        heartBeatService.drop(channelId, uuid);
        videoRunningCache.drop(channelId, uuid);

        log.info(">>>> run, listen end. channelId[{}] uuid[{}]", channelId, uuid);
    }

    @Override
    public void capture() throws Exception {
        // Sends a heartbeat for this uuid before any work, so the ownership check in the loop
        // expects to find this uuid.
        heartBeatService.sendChannelHeartBeat(channelId, uuid);
        lastHeartBeatSentTime = System.currentTimeMillis();

        // Loads processVersion, which hasProcessed() needs, so this call must come first.
        this.updateThreadConfig();

        if(hasProcessed()){
            // 当前处理的序号已经小于 已处理的序号, 说明在其他节点已经处理完成
            updateProcess(true);
            return;
        }

        grabber = startGrab(filePath);
        Double frameRate = grabber.getFrameRate();
        // Frame count reported by the container; it bounds both frameIndex and frameFlag.
        frameCount = grabber.getLengthInFrames();
        int frameIndex = 0;
        int noImageCount = 0;
        // Resume point: the stored frameFlag when version and frame count match and it is
        // unfinished, frameCount when stored progress is finished or newer, else 0.
        frameFlag = getPreFrameFlag();

        if (frameFlag >= frameCount) {
            // 已处理完成
            updateProcess(true);
            return;
        }

        // The first analysed frame is one stride past the resume point, so a fresh run with step 5
        // analyses frames 5, 10, 15 and so on, and a resumed run does not analyse the stored frame
        // again.
        frameFlag += getFrameStep(frameRate, captureIntervalType, captureInterval);

        while (MtsMonitorServiceImpl.flagMap.get(channelId)) {

            // Counts grabbed frames, 1 for the first frame.
            frameIndex ++;
            if (frameIndex > frameCount) {
                // 读取并处理完所有帧
                break;
            }

            // Every 60 seconds the loop checks that the stored heartbeat still names this uuid,
            // and stops if it names another or is missing.
            if (System.currentTimeMillis() - lastHeartBeatSentTime > 60000) {
                try {
                    ChannelMsgDto channelMsgDto = heartBeatService.getStatus(channelId);
                    if (channelMsgDto == null || !channelMsgDto.getUuid().equals(uuid)) {
                        log.warn("channelId[{}] uuid[{}], invalid heartBeat record: {}", channelId, uuid, JSON.toJSONString(channelMsgDto));
                        break;
                    }
                    heartBeatService.sendChannelHeartBeat(channelId, uuid);
                    lastHeartBeatSentTime = System.currentTimeMillis();
                    // Config is re-read with each heartbeat, so a changed interval or interval
                    // type applies from the next stride.
                    this.updateThreadConfig();
                    log.info("channelId[{}] uuid[{}], heartBeat succeed", channelId, uuid);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    log.info("channelId[{}] uuid[{}], heartBeat failed", channelId, uuid);
                    // 本轮未读帧, 序号退回
                    frameIndex--;
                    // Short pause before retrying the heartbeat; no frame is grabbed in this pass.
                    TimeUnit.MILLISECONDS.sleep(50);
                    continue;
                }
            }

            // captureImage
            Frame frame = grabber.grabImage();

            // Clamps the target so that the last frame is still analysed when a stride overshoots
            // the end; for example frameCount 100, flag 98 and step 5 give 103, clamped to 100.
            if (frameFlag >= frameCount) {
                frameFlag = frameCount;
            }

            // Frames before the target are grabbed only to advance the decoder.
            if(frameIndex < frameFlag){
                // 跳过本次帧读取
                continue;
            }else if(frameIndex > frameFlag){
                throw new VortexException("grab process program error");
            }

            // 否则，抽帧分析

            if(frame == null || frame.image == null){
                // Counts consecutive target frames that had no image.
                noImageCount++;
                log.warn("!!!!! grab, no image. channelId[{}] noImageCount[{}]", channelId, noImageCount);
            } else {
                noImageCount = 0;
            }

            // After more than 5 empty frames in a row, or an empty last frame, the handler gets a
            // null image with GRAB_NO_FRAME; any other empty target shifts the target to the next
            // frame.
            if (noImageCount > 5 || (noImageCount > 0 && frameIndex == frameCount)) {
                // 兼容少量的解码错误的情况
                log.error("!!!!! grab, break with no image. channelId[{}]", channelId);
                log.info(">>>>> videoFile[{}] frameFlag[{}], handle image[{}]", channelId, frameFlag, "null");
                handle(null, "GRAB_NO_FRAME");
                noImageCount = 0;
            } else if(noImageCount > 0){
                // 跳过不处理
                frameFlag++;
                // The shifted target becomes the next grabbed frame, and no progress is reported
                // for this one.
                continue;
            } else {
                // image not null
                log.info(">>>>> videoFile[{}] frameFlag[{}], handle image[{}]", channelId, frameFlag, "not null");
                BufferedImage image = frameToBufferedImage(frame);
                handle(image, null);
            }



            // Progress is reported after each handled target frame, throttled inside
            // updateProcess.
            updateProcess(false);

            // to next frame
            frameFlag += getFrameStep(frameRate, captureIntervalType, captureInterval);
        }

    }

    /**
     * Creates a converter for each call.
     */
    private BufferedImage frameToBufferedImage(Frame frame) {
        Java2DFrameConverter converter = new Java2DFrameConverter();
        return converter.getBufferedImage(frame);
    }

    /**
     * Stride in frames between analysed frames; the frame type uses the interval directly, while
     * the time type converts milliseconds at the file's frame rate, e.g. 25 fps and 2000 ms give
     * round(50) = 50 frames; both are at least 1, so the target always advances.
     */
    private Integer getFrameStep(Double frameRate, CaptureIntervalTypeEnum captureIntervalType, Integer captureInterval) {

        switch (captureIntervalType){
            case frame:
                return Math.max(captureInterval, 1);
            case time:
                return Math.max(Math.round((frameRate.floatValue() * captureInterval) / 1000f), 1);
            default:
                throw new VortexException("unsupported captureIntervalType:" + captureIntervalType.name());
        }

    }

    private FFmpegFrameGrabber startGrab(String filePath) throws FrameGrabber.Exception {
        FFmpegFrameGrabber grabber = FFmpegFrameGrabber.createDefault(filePath);
        // 先记下, start 失败时 run() 也会释放
        this.grabber = grabber;
        grabber.start();
        return grabber;
    }

    /**
     * Exceptions from release are only logged.
     */
    private void releaseGrab() {
        if (grabber == null) {
            return;
        }
        try {
            grabber.release();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Throws when the config or its fileConfig is missing, or when the interval type string
     * matches no enum constant, since valueOf is case-sensitive.
     */
    private void updateThreadConfig() {

        videoConfigDto = configCache.get(channelId);


        processVersion = videoConfigDto.getFileConfig().getProcessVersion();
        captureIntervalType = CaptureIntervalTypeEnum.valueOf(videoConfigDto.getFileConfig().getCaptureIntervalType());
        captureInterval = videoConfigDto.getCaptureInterval();
    }

    /**
     * True when stored progress has a higher version, or the same version with frameFlag equal to
     * frameCount; intValue() compares the numbers rather than Integer references.
     */
    private boolean hasProcessed() {
        VideoFileProcessUpdateDto preProcess = videoFileProcessService.getStatus(channelId);
        return preProcess != null
                && (processVersion < preProcess.getProcessVersion() || (processVersion == preProcess.getProcessVersion() && preProcess.getFrameFlag().intValue() == preProcess.getFrameCount().intValue()));
    }

    private Integer getPreFrameFlag() {
        VideoFileProcessUpdateDto preProcess = videoFileProcessService.getStatus(channelId);
        // Stored progress counts only when its version is not older than this run's and its frame
        // count equals the file's; a newer stored version or a finished one yields frameCount, so
        // capture ends at once.
        if (preProcess != null && processVersion <= preProcess.getProcessVersion() && preProcess.getFrameCount() == frameCount ) {
            if (processVersion >= preProcess.getProcessVersion() && preProcess.getFrameFlag() < preProcess.getFrameCount()) {
                return preProcess.getFrameFlag();
            } else {
                return frameCount;
            }
        }
        return 0;
    }

    /**
     * Handler failures are logged and swallowed, so one failing frame does not end the run.
     */
    private void handle(BufferedImage image, String errorCode) {
        log.trace(">>>>> handle. channelId[{}] errorCode[{}]", channelId, errorCode);
        saveImageToLocal(image);
        try {
            handlerScheduler.handle(videoConfigDto, image, System.currentTimeMillis(), errorCode);
        } catch (Exception e) {
            log.error("!!!!! handle, exception. channelId[{}]", channelId);
            log.error("handle, exception. " + e.toString(), e);
        }
        log.trace(">>>>> handle, end. channelId[{}] errorCode[{}]", channelId, errorCode);
    }

    private void updateProcess(boolean skipCache) {
        try {
            // For example frameFlag 37 of 200 gives 0.185, a report is sent, and the threshold
            // becomes (floor(18.5) + 1) / 100 = 0.19.
            double processRate = frameFlag * 1.0 / frameCount;
            if (processRate >= nextUpdateProcessRate) {
                // 每 1% 更新一次
                VideoFileProcessUpdateDto dto = new VideoFileProcessUpdateDto();
                dto.setVideoFileId(channelId);
                dto.setProcessVersion(processVersion);
                dto.setFrameCount(frameCount);
                dto.setFrameFlag(frameFlag);
                dto.setProcessRate(processRate);

                // skipCache is true when the file is found already done, and then only
                // updateProcess is called on the service.
                if (!skipCache) {
                    videoFileProcessService.setProcess(dto);
                }
                videoFileProcessService.updateProcess(dto);
                nextUpdateProcessRate = (Math.floor(dto.getProcessRate() * 100) + 1) / 100.0;
            }
        } catch (Exception e) {
            // Progress failures are printed and ignored; analysis goes on.
            e.printStackTrace();
        }

    }


    /**
     * Writes to the relative path images/<channelId>/<millis>.jpg, and only when the channel's
     * debug settings enable image storage.
     */
    private void saveImageToLocal(BufferedImage image) {
        if (image == null) {
            return;
        }
        VideoChannelDebugDto debugDto = debugCache.get(channelId);
        if (debugDto == null || debugDto.getEnableImageStore() == null || !debugDto.getEnableImageStore()) {
            return;
        }
        try {
            String fileName = System.currentTimeMillis() + ".jpg";
            ImageUtil.imageToFile(image, "jpg", "images" + File.separator + channelId + File.separator + fileName);
        } catch (Exception e) {
            log.error(e.toString(), e);
        }
    }

}
