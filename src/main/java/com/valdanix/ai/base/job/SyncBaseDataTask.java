/*
 * Runs one refresh pass through a fixed sequence of steps, each wrapped by run, so a failure is
 * logged under the step's name and the pass moves on. Steps that read the algorithm and
 * handler-tree caches come after the steps that fill them, so reordering the calls breaks that
 * dependency. The repush step comes last and runs only when its optional bean is present.
 */
package com.valdanix.ai.base.job;

import com.valdanix.ai.base.cache.AlgorithmCache;
import com.valdanix.ai.base.cache.HandlerTreeInstanceCache;
import com.valdanix.ai.base.cache.HandlerTypeCache;
import com.valdanix.ai.base.service.IAiTenantService;
import com.valdanix.ai.base.service.IRepushService;
import com.valdanix.ai.base.service.IVideoConfigService;
import com.valdanix.ai.base.service.impl.AlgorithmServiceImpl;
import com.valdanix.ai.base.service.impl.HandlerTreeServiceImpl;
import com.valdanix.ai.base.service.impl.HandlerTypeServiceImpl;
import com.valdanix.ai.base.service.impl.PictureClassServiceImpl;
import com.valdanix.ai.commons.dto.QueryCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 同步基础数据: 租户, 图像类型, 算法/处理器类型/处理树实例缓存, 通道配置; 然后重发发送失败的消息.
 * 启动时执行, 此后每隔 sync.base.fixed-delay 毫秒(默认5分钟); 某一步失败只记录日志, 不影响其它步骤.
 */
@Component
public class SyncBaseDataTask {

    private static final Logger log = LoggerFactory.getLogger(SyncBaseDataTask.class);

    @Autowired
    private IAiTenantService aiTenantService;

    @Autowired
    private PictureClassServiceImpl pictureClassService;

    @Autowired
    private AlgorithmServiceImpl algorithmService;

    @Autowired
    private AlgorithmCache algorithmCache;

    @Autowired
    private HandlerTypeServiceImpl handlerTypeService;

    @Autowired
    private HandlerTypeCache handlerTypeCache;

    @Autowired
    private HandlerTreeServiceImpl handlerTreeService;

    @Autowired
    private HandlerTreeInstanceCache handlerTreeInstanceCache;

    @Autowired
    private IVideoConfigService videoConfigService;

    /**
     * 仅 spring.application.name 为 ai-base 时存在
     */
    @Autowired(required = false)
    private IRepushService repushService;

    /**
     * fixedDelay counts from the end of one pass to the start of the next, so passes never overlap
     * and a slow pass delays the following one.
     */
    @Scheduled(fixedDelayString = "${sync.base.fixed-delay:300000}")
    public void doJob() {
        run("tenant", aiTenantService::syncTenant);
        run("pictureClass", pictureClassService::syncPictureClass);
        // 处理器类型的算法取自算法缓存, 故先同步算法
        run("algorithm", () -> algorithmCache.save(algorithmService.findAll()));
        run("handlerType", () -> handlerTypeCache.save(handlerTypeService.find(new QueryCondition()).getItems()));
        // 通道配置带上其处理树实例, 故先同步处理树
        run("handlerTree", () -> handlerTreeInstanceCache.save(handlerTreeService.findAllInstance()));
        run("channel", videoConfigService::syncConfig);
        // The check must stay outside run: a method reference bound to null throws
        // NullPointerException when it is evaluated, before run's try block is entered.
        if (repushService != null) {
            run("repush", repushService::repush);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Catches Exception but not Error; the message and stack trace are logged with the step name.
     */
    private void run(String name, Step step) {
        try {
            step.run();
        } catch (Exception e) {
            log.error("sync {} failed: {}", name, e.getMessage(), e);
        }
    }
}
