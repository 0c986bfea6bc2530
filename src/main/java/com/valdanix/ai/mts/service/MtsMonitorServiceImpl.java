/*
 * Starts, reconfigures and stops per-channel video capture. startListen caches a channel's config,
 * picks an ICaptor implementation from the capture type, and submits it to either a bounded
 * channel pool or a single-thread file pool. updateConfig replaces the cached config and
 * recomputes the take-photo flag from a picture version held in the central cache. It then calls
 * endListen when the handler tree is gone or a capture-relevant field changed. endListen only
 * writes false into the shared static flagMap.
 */
package com.valdanix.ai.mts.service;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.enums.CaptureTypeEnum;
import com.valdanix.ai.mts.cache.RunningWay;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.cache.VideoRunningCache;
import com.valdanix.ai.mts.cache.VideoTakePhotoCache;
import com.valdanix.ai.mts.captor.FileCaptor;
import com.valdanix.ai.mts.captor.HikPlatHttpCaptor;
import com.valdanix.ai.mts.captor.ICaptor;
import com.valdanix.ai.mts.captor.JavaCVStreamCaptor;
import com.valdanix.ai.mts.captor.StreamCaptor;
import com.valdanix.ai.mts.captor.StreamIntervalCaptor;
import com.valdanix.ai.mts.captor.YsPlatHttpCaptor;
import com.valdanix.ai.mts.config.PictureCaptureConfig;
import com.valdanix.ai.mts.util.IscArtemisApiUtil;
import io.micrometer.core.instrument.util.NamedThreadFactory;
import com.valdanix.util.redis.ICentralCacheService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 核心算法监控服务
 */
@Service
public class MtsMonitorServiceImpl implements IMtsMonitorService {
    private static final Logger log = LoggerFactory.getLogger(MtsMonitorServiceImpl.class);

    @Value("${server.maxWay}")
    private int maxWay;

    @Autowired
    private VideoConfigCache configCache;

    @Autowired
    private VideoTakePhotoCache takePhotoCache;

    @Autowired
    private ICentralCacheService ccs;

    private ThreadPoolExecutor channelExecutorService;
    private ThreadPoolExecutor fileExecutorService;

    @Autowired
    private VideoRunningCache videoRunningCache;

    @Autowired
    private PictureCaptureConfig captureConfig;

    /**
     * endListen writes false here only for channel ids that already have an entry; nothing in this
     * class adds keys.
     */
    public static Map<String, Boolean> flagMap = Maps.newConcurrentMap();

    @PostConstruct
    public void init(){
        log.info(">>>>> availableProcessors[{}]", Runtime.getRuntime().availableProcessors());
        log.info(">>>>> maxWay[{}]", maxWay);
        // Nothing is ever queued: the SynchronousQueue hands each captor to an idle or new thread,
        // up to max(maxWay, processor count), and DiscardPolicy silently drops the rest. With 8
        // processors and maxWay 20, a 21st concurrent captor is dropped with no exception. Threads
        // above the core count end after 120 idle seconds.
        channelExecutorService = new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                Math.max(maxWay, Runtime.getRuntime().availableProcessors()),
                120L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new NamedThreadFactory("mtsChannelWorker"),
                new ThreadPoolExecutor.DiscardPolicy());

        // One thread and no queue, so a file captor submitted while another is still running is
        // discarded without error.
        fileExecutorService = new ThreadPoolExecutor(
                1,
                1,
                60L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new NamedThreadFactory("mtsFileWorker"),
                new ThreadPoolExecutor.DiscardPolicy());
    }

    @Override
    public void startListen(VedioConfigDto dto) {
        // Returns before touching any cache, so a channel without a handler tree leaves no config
        // behind.
        if(dto.getHandlerTree() == null){
            log.warn("no handler tree. videoChannelId[{}] handlerTreeId[{}]", dto.getVideoChannelId(), dto.getHandlerTreeId());
            return;
        }

        // Both caches are written before the capture type is parsed, so an unknown type still
        // leaves the config cached and the flag true although no captor starts.
        takePhotoCache.put(dto.getVideoChannelId(), true);

        configCache.put(dto.getVideoChannelId(), dto);

        CaptureTypeEnum captureTypeEnum = null;
        // IllegalArgumentException for an unknown name is caught here; a null capture type makes
        // valueOf throw NullPointerException, which leaves this method.
        try {
            captureTypeEnum = CaptureTypeEnum.valueOf(dto.getCaptureType());
        }catch (IllegalArgumentException e){
            log.error(e.toString(), e);
            return;
        }

        ICaptor captor = null;
        switch (captureTypeEnum){
            case stream:
                captor = new StreamCaptor(dto.getVideoChannelId(), dto.getStreamAddress(), captureConfig.getUseKeyFrame(), captureConfig.getEnableLog());
                break;
            case platHttp:
                captor = new HikPlatHttpCaptor(dto.getVideoChannelId(), dto.getPlatAddress(), dto.getAppKey(), dto.getAppSecret());
                break;
            case ysHttp:
                captor = new YsPlatHttpCaptor(dto.getVideoChannelId());
                break;
            // File captures go to the file pool and return at once, never reaching the channel
            // pool below.
            case file:
                captor = new FileCaptor(dto.getVideoChannelId(), dto.getFileConfig().getFilePath());
                fileExecutorService.submit(captor);
                return;
            case platStreamJavaCV:
                captor = new JavaCVStreamCaptor(dto.getVideoChannelId(), getHikPlatStreamAddress(dto), captureConfig.getUseKeyFrame());
                break;
            // With keepAlive true the RTSP address is resolved once, when the captor is built;
            // with keepAlive false or null, StreamIntervalCaptor gets the platform credentials and
            // frame index instead of an address.
            case platStream:
                if(dto.getKeepAlive() != null && dto.getKeepAlive()) {
                    captor = new StreamCaptor(dto.getVideoChannelId(), getHikPlatStreamAddress(dto), captureConfig.getUseKeyFrame(), captureConfig.getEnableLog());
                }else{
                    captor = new StreamIntervalCaptor(dto.getVideoChannelId(), dto.getPlatAddress(), dto.getAppKey(), dto.getAppSecret(), captureConfig.getStreamFrameIndex());
                }
                break;
            case platStreamV1:
                if(dto.getKeepAlive() != null && dto.getKeepAlive()) {
                    captor = new StreamCaptor(dto.getVideoChannelId(), getHikPlatStreamAddressV1(dto), captureConfig.getUseKeyFrame(), captureConfig.getEnableLog());
                }else{
                    captor = new StreamIntervalCaptor(dto.getVideoChannelId(), dto.getPlatAddress(), dto.getAppKey(), dto.getAppSecret(), captureConfig.getStreamFrameIndex());
                }
                break;
            // Leaves captor null, so the check below returns without submitting anything.
            default:
                log.error("不存在的类型取流类型,{}", dto.getVideoChannelId());
                break;
        }

        if(captor == null){
            return;
        }

        channelExecutorService.submit(captor);
    }

    private String getHikPlatStreamAddress(VedioConfigDto dto) {
        return IscArtemisApiUtil.getRtspAddress(dto.getPlatAddress(), dto.getAppKey(), dto.getAppSecret(), dto.getChannelId());
    }
    // 获取海康相机URL的v1实现
    private String getHikPlatStreamAddressV1(VedioConfigDto dto) {
        return IscArtemisApiUtil.getRtspAddressV1(dto.getPlatAddress(), dto.getAppKey(), dto.getAppSecret(), dto.getChannelId());
    }

    /**
     * Sets the take-photo flag: true when no version is stored yet or the new version is higher,
     * false when it is equal or lower. The stored version is written here only when none existed;
     * otherwise SavePicWorker writes it once the snapshot is saved.
     */
    private void judgePicVersion(String channelId, Integer picVersion){
        // 缓存中没有历史版本号时也去拍照
        Integer prePicVersion = ccs.getObject(CommonConstants.REDIS_PIC_VERSION_PREFIX + channelId, Integer.class);
        if(prePicVersion == null){
            takePhotoCache.put(channelId, true);
            ccs.putObject(CommonConstants.REDIS_PIC_VERSION_PREFIX + channelId, picVersion);
        }else if(picVersion > prePicVersion){
            takePhotoCache.put(channelId, true);
        }else{
            takePhotoCache.put(channelId, false);
        }
    }


    @Override
    public void updateConfig(VedioConfigDto dto) {
        // 图库版本判断是否需要拍照
        judgePicVersion(dto.getVideoChannelId(), dto.getPicVersion());

        // Read before the put below so the old and new configs can be compared; null when the
        // channel was never configured.
        VedioConfigDto oriConfig = configCache.get(dto.getVideoChannelId());

        configCache.put(dto.getVideoChannelId(), dto);

        // updateConfig never starts a captor, only ends one; the photo flag and cached config are
        // already updated even when the handler tree is missing.
        if (dto.getHandlerTree() == null) {
            log.warn("no handler tree, end listen");
            endListen(dto.getVideoChannelId());
        } else {
            boolean captureConfigChanged = isCaptureConfigChanged(oriConfig, dto);

            if (captureConfigChanged) {
                log.info("capture config changed, end listen");
                endListen(dto.getVideoChannelId());
            }
        }
    }

    /**
     * A missing previous config or a changed capture type counts as a change. Only fields that
     * affect capture are compared, chosen by the new capture type; other types never report a change.
     */
    private boolean isCaptureConfigChanged(VedioConfigDto oriConfig, VedioConfigDto dto) {
        // For example a switch from stream to file returns true here without comparing any other
        // field.
        if(oriConfig == null || !dto.getCaptureType().equals(oriConfig.getCaptureType())){
            return true;
        }

        boolean isChanged = false;

        // Throws IllegalArgumentException on an unknown type the old config had too, which
        // propagates out of updateConfig after the new config is already cached.
        CaptureTypeEnum captureTypeEnum = CaptureTypeEnum.valueOf(dto.getCaptureType());
        switch (captureTypeEnum) {
            case stream:
                if (!oriConfig.getStreamAddress().equals(dto.getStreamAddress())) {
                    isChanged = true;
                }
                break;
            // platHttp shares this comparison, so toggling keepAlive also ends a platHttp channel
            // although startListen ignores keepAlive for it.
            case platHttp:
            case platStream:
            case platStreamV1:
                // oriConfig中的KeepAlive为空时视为false
                if (oriConfig.getKeepAlive() == null){
                    oriConfig.setKeepAlive(false);
                }
                // dto中的KeepAlive为空时视为false
                if (dto.getKeepAlive() == null){
                    // dto is already stored in configCache, so after this check the cached config
                    // holds false instead of null.
                    dto.setKeepAlive(false);
                }
                // XOR of the normalized flags is true only when they differ: old null and new true
                // becomes false ^ true, a change.
                if(!oriConfig.getPlatAddress().equals(dto.getPlatAddress())
                        || !oriConfig.getAppKey().equals(dto.getAppKey())
                        || !oriConfig.getChannelId().equals(dto.getChannelId())
                        || !oriConfig.getAppSecret().equals(dto.getAppSecret())
                        // KeepAlive不一致表示取流方式更改
                        || (oriConfig.getKeepAlive() ^ dto.getKeepAlive())
                ){
                    isChanged = true;
                }
                break;
            case file:
                // Unchanged only when the path matches and the old process version is at least the
                // new one. Example: same path, versions 3 then 4 is a change; 4 then 4 or 4 then 3
                // is not.
                if (!(oriConfig.getFileConfig().getFilePath().equals(dto.getFileConfig().getFilePath())
                        && oriConfig.getFileConfig().getProcessVersion() >= dto.getFileConfig().getProcessVersion())) {
                    isChanged = true;
                }
                break;
            // ysHttp and platStreamJavaCV land here, so edits to their fields never end their
            // capture through this check.
            default:
                break;
        }

        return isChanged;
    }

    @Override
    public void endListen(String channelId) {
        // A channel with no entry is ignored.
        if (flagMap.get(channelId) != null) {
            flagMap.put(channelId, false);
        }
    }

    @Override
    public int getChannelRunningWay() {
        return RunningWay.channelRunningWay.get();
    }

    @Override
    public int getFileRunningWay() {
        return RunningWay.fileRunningWay.get();
    }

    @Override
    public Map getVideoRunning() {
        return videoRunningCache.getAll();
    }

    @Override
    public List<String> getChannelCodesNotConnected() {
        return videoRunningCache.getChannelCodesNotConnected();
    }
}
