/*
 * Pulls each kind of configuration from the base service with HTTP GET and saves the returned
 * lists into the local caches, then reconciles channel listening, sends a server heartbeat and
 * retries failed publishes. doJob runs these steps in a fixed order, and run wraps each one so
 * that an exception in one step is logged and the next step still runs. Every fetch goes through
 * findAll, which turns a missing body or a non-zero rc into an exception. A failed fetch therefore
 * never reaches the cache's save call for that run.
 */
package com.valdanix.ai.mts.scheduler;

import com.valdanix.ai.commons.dto.AlgorithmDto;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.HandlerTreeDto;
import com.valdanix.ai.commons.dto.HandlerTypeDto;
import com.valdanix.ai.commons.dto.PictureClassDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.TenantDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.dto.VideoChannelDebugDto;
import com.valdanix.ai.commons.dto.ViolationDto;
import com.valdanix.ai.mts.cache.HandlerInstanceCache;
import com.valdanix.ai.mts.cache.MtsAlgorithmCache;
import com.valdanix.ai.mts.cache.MtsHandlerTreeInstanceCache;
import com.valdanix.ai.mts.cache.MtsHandlerTypeCache;
import com.valdanix.ai.mts.cache.MtsPictureClassCache;
import com.valdanix.ai.mts.cache.MtsTenantCache;
import com.valdanix.ai.mts.cache.MtsVideoChannelDebugCache;
import com.valdanix.ai.mts.cache.VideoRunningCache;
import com.valdanix.ai.mts.cache.ViolationCache;
import com.valdanix.ai.mts.config.url.AiBaseUrlConfig;
import com.valdanix.ai.mts.service.HandlerRePublishServiceImpl;
import com.valdanix.ai.mts.service.IHeartBeatService;
import com.valdanix.ai.mts.service.IMtsMonitorService;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 从基础服务同步: 租户, 算法, 处理器类型, 处理器, 处理树, 图像类型, 违规类型, 通道调试配置到本地缓存;
 * 再按通道配置开始/更新/结束监听, 发送服务心跳, 重发失败的处理结果.
 * 启动时执行, 此后每隔 sync.mts.fixed-delay 毫秒(默认1分钟); 某一步失败只记录日志, 不影响其它步骤.
 */
@Component
public class MtsSyncScheduler {

    private static final Logger log = LoggerFactory.getLogger(MtsSyncScheduler.class);

    @Autowired
    private AiBaseUrlConfig urlConfig;

    @Autowired
    private MtsTenantCache tenantCache;

    @Autowired
    private MtsAlgorithmCache algorithmCache;

    @Autowired
    private MtsHandlerTypeCache handlerTypeCache;

    @Autowired
    private HandlerInstanceCache handlerInstanceCache;

    @Autowired
    private MtsHandlerTreeInstanceCache treeInstanceCache;

    @Autowired
    private MtsPictureClassCache pictureClassCache;

    @Autowired
    private ViolationCache violationCache;

    @Autowired
    private MtsVideoChannelDebugCache videoChannelDebugCache;

    @Autowired
    private IMtsMonitorService monitorService;

    @Autowired
    private VideoRunningCache videoRunningCache;

    @Autowired
    private IHeartBeatService heartBeatService;

    @Autowired
    private HandlerRePublishServiceImpl rePublishService;

    /**
     * With a fixed delay, the next run is timed from the end of the previous one, so runs of this
     * job never overlap even when a step is slow; the delay defaults to 60000 ms.
     */
    @Scheduled(fixedDelayString = "${sync.mts.fixed-delay:60000}")
    public void doJob() {
        // Each step builds an anonymous ParameterizedTypeReference so that the List element type
        // survives erasure and the body deserializes into typed DTOs rather than maps.
        run("tenant", () -> tenantCache.save(findAll(urlConfig.getTenant().getFindAll(),
                new ParameterizedTypeReference<Result<List<TenantDto>>>() {})));
        run("algorithm", () -> algorithmCache.save(findAll(urlConfig.getAlgorithm().getFindAll(),
                new ParameterizedTypeReference<Result<List<AlgorithmDto>>>() {})));
        run("handlerType", () -> handlerTypeCache.save(findAll(urlConfig.getHandlerType().getFindAll(),
                new ParameterizedTypeReference<Result<List<HandlerTypeDto>>>() {})));
        run("handler", () -> handlerInstanceCache.save(findAll(urlConfig.getHandler().getFindAll(),
                new ParameterizedTypeReference<Result<List<HandlerDto>>>() {})));
        run("handlerTree", () -> treeInstanceCache.save(findAll(urlConfig.getHandlerTree().getFindAll(),
                new ParameterizedTypeReference<Result<List<HandlerTreeDto>>>() {})));
        run("pictureClass", () -> pictureClassCache.save(findAll(urlConfig.getPictureClass().getFindAll(),
                new ParameterizedTypeReference<Result<List<PictureClassDto>>>() {})));
        // Violations are the only list fetched from the findEnabled URL instead of findAll, so the
        // violation cache receives whatever that endpoint returns.
        run("violation", () -> violationCache.save(findAll(urlConfig.getViolation().getFindEnabled(),
                new ParameterizedTypeReference<Result<List<ViolationDto>>>() {})));
        run("channelDebug", () -> videoChannelDebugCache.save(findAll(urlConfig.getChannelDebug().getFindAll(),
                new ParameterizedTypeReference<Result<List<VideoChannelDebugDto>>>() {})));
        // 处理树缓存就绪后再启动通道, 否则抓到的帧找不到根节点
        run("channel", this::syncChannel);
        // The heartbeat and republish steps run after channel sync even when earlier steps failed,
        // because run catches each step's failure.
        run("heartBeat", heartBeatService::sendServerHeartBeat);
        run("republish", rePublishService::republish);
    }

    /**
     * 需关闭的通道结束监听, 运行中的通道更新配置, 其余通道开始监听
     */
    private void syncChannel() throws Exception {
        // The channel list is fetched fresh on every run; if the fetch fails, findAll throws
        // before the loop, so no channel is started, updated or ended in that run.
        List<VedioConfigDto> list = findAll(urlConfig.getChannel().getFindAll(),
                new ParameterizedTypeReference<Result<List<VedioConfigDto>>>() {});
        // An exception from any monitor call ends the loop, leaving the remaining channels
        // untouched until the next run.
        for (VedioConfigDto dto : list) {
            // needClose is checked before the running cache, so a channel flagged to close is
            // ended whether or not it is running.
            if (dto.isNeedClose()) {
                monitorService.endListen(dto.getVideoChannelId());
            } else if (videoRunningCache.isVideoRunning(dto.getVideoChannelId())) {
                // A channel already in the running cache only gets its configuration updated, so
                // listening is not started a second time.
                monitorService.updateConfig(dto);
            } else {
                // Every other channel, including one that has dropped out of the running cache
                // since the last run, is started here.
                monitorService.startListen(dto);
            }
        }
    }

    /**
     * Generic fetch shared by all the sync steps: a GET with no request entity, then the Result is
     * unwrapped. ret is returned as given, so it is null if the service sends no ret.
     */
    private <T> List<T> findAll(String url, ParameterizedTypeReference<Result<List<T>>> ptr) throws Exception {
        Result<List<T>> body = RestTemplateUtils.getInstance().exchange(url, HttpMethod.GET, null, ptr).getBody();
        // A response with no body is reported with its URL, so the log shows which endpoint
        // failed.
        if (body == null) {
            throw new Exception("response is null, url=" + url);
        }
        // Any rc other than 0 counts as a service-side failure, and its err text becomes the
        // exception message that run logs.
        if (body.getRc() != 0) {
            throw new Exception(body.getErr());
        }
        return body.getRet();
    }

    /**
     * Runnable cannot throw checked exceptions, so this interface lets lambdas that call findAll,
     * and syncChannel, be passed to run directly.
     */
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Catches Exception only, so an Error thrown by a step still propagates out of doJob and skips
     * the steps after it.
     */
    private void run(String name, Step step) {
        try {
            step.run();
        } catch (Exception e) {
            // The exception is passed as the last argument, so SLF4J logs its stack trace as well
            // as the message.
            log.error("sync {} failed: {}", name, e.getMessage(), e);
        }
    }
}
