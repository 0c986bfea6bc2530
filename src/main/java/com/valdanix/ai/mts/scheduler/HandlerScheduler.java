/*
 * Builds a handler object for each handler-tree node and runs it asynchronously on one of two
 * thread pools. It also tunes the capture interval from how full the channel pool's queue is. A
 * captured frame enters through handle(config, ...), which wraps it and schedules the tree's root
 * node. handle(input, node) resolves the node's handler, builds it by reflection and submits it.
 * init must run before any other call, since it creates both pools and workQueue.
 */
package com.valdanix.ai.mts.scheduler;

import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.HandlerTreeDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.dto.handler.input.ErrorImageInput;
import com.valdanix.ai.commons.dto.handler.input.Input;
import com.valdanix.ai.commons.enums.CaptureTypeEnum;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;
import com.valdanix.ai.mts.cache.HandlerInstanceCache;
import com.valdanix.ai.mts.cache.MtsHandlerTreeInstanceCache;
import com.valdanix.ai.mts.cache.MtsHandlerTypeCache;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.config.PictureCaptureConfig;
import com.valdanix.ai.mts.enums.HandlerEnum;
import com.valdanix.ai.mts.handler.AbstractHandler;

import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 处理调度器 将handler异步执行
 * 
 */
@Component
public class HandlerScheduler {

    private static final Logger log = LoggerFactory.getLogger(HandlerScheduler.class);

    /**
     * Replaced in init by twice the processor count; getQueueUsedRate divides by it, so it must
     * equal workQueue's capacity.
     */
    public static int TASK_QUEUE_SIZE = 100;

    private BlockingDeque<Runnable> workQueue;

    /**
     * 处理摄像机实时抓拍线程池
     */
    private ExecutorService channelExecutorService;

    /**
     * 处理文件抓拍线程池
     */
    private ExecutorService fileExecutorService;

    @Autowired
    private PictureCaptureConfig captureConfig;

    @Autowired
    private MtsHandlerTreeInstanceCache treeInstanceCache;

    @Autowired
    private HandlerInstanceCache handlerInstanceCache;

    @Autowired
    private MtsHandlerTypeCache handlerTypeCache;

    @Autowired
    private VideoConfigCache videoConfigCache;

    /**
     * The file pool has no queue: SynchronousQueue hands each task straight to a thread, up to 4.
     * Beyond that, CallerRunsPolicy runs the task on the submitting thread, slowing the submitter
     * rather than dropping work.
     */
    @PostConstruct
    public void init(){
        // channelExecutorService
        TASK_QUEUE_SIZE = Runtime.getRuntime().availableProcessors() * 2;
        workQueue = new LinkedBlockingDeque<>(TASK_QUEUE_SIZE);
        // A fixed pool with one thread per processor. When the queue is full, the rejection
        // handler removes the oldest waiting task and resubmits the new one, so newer frames
        // replace stale ones. For example, with 8 processors, 8 tasks run and 16 wait; another
        // submission evicts the oldest waiting task. After shutdown, the task is silently dropped.
        channelExecutorService = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(), 120, TimeUnit.SECONDS, workQueue, new NamedThreadFactory("ChannelHandlerWorker"), (r, e) -> {
            if (!e.isShutdown()) {
                e.getQueue().poll();
                log.error("{} task full, drop oldest task", "ChannelHandlerWorker");
                e.execute(r);
            }
        });

        // fileExecutorService
        fileExecutorService = new ThreadPoolExecutor(1,
            4,
            120,
            TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new NamedThreadFactory("FileHandlerWorker"),
            new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * 获取队列的利用率: usedSize / maxSize
     *
     * @return usedRate
     */
    private double getQueueUsedRate(){
        // This is the fraction of the queue in use, for example 12 waiting out of 16 gives 0.75.
        // The factor 1.0 avoids integer division, which would give 0.
        return workQueue.size() * 1.0 / TASK_QUEUE_SIZE;
    }

    /**
     * 根据任务队列利用率动态调整抓拍间隔: 利用率超过阈值时间隔增加, 否则间隔减少, 且不小于默认间隔
     *
     * @param baseInterval 默认/最小的间隔
     * @param currInterval 抓拍间隔
     * @return interval
     */
    public long getCaptureIntervalTime(long baseInterval, long currInterval){
        // 队列使用率的问题
        long interval = 0;
        double usedRate = getQueueUsedRate();
        log.info("ChannelHandlerWorker taskQueue usedRate[{}]", usedRate);
        // Take base 1000, current 1500 and step 500: above the threshold this gives 2000,
        // otherwise 1000. From a current value of 1000, a decrease gives 500, and Math.max raises
        // it back to the base.
        if (usedRate > captureConfig.getQueueUsedRate()){
            // 队列使用率大于阈值 调整抓拍间隔
            interval = currInterval + captureConfig.getChangeValue();
        } else{
            interval = currInterval - captureConfig.getChangeValue();
        }
        // 选择最大的
        return Math.max(interval, baseInterval);
    }

    /**
     * 实时抓拍图片处理
     */
    public void handle(VedioConfigDto config, BufferedImage image, Long capturedTime, String errorCode)
        throws Exception{
        String channelId = config.getVideoChannelId();
        log.error("channelId[{}], begin to handle image, capturedTime[{}]", channelId, capturedTime);
        HandlerDto rootNode = treeInstanceCache.getRootNode(channelId);
        if (rootNode == null){
            log.error("no root handler for channelId[{}]", channelId);
            return;
        }

        // The captured frame also serves as the working image, and one random UUID serves as both
        // ids.
        ErrorImageInput input = new ErrorImageInput();
        input.setCapturedImage(image);
        input.setCapturedImageTime(capturedTime);
        input.setCapturedImageId(UUID.randomUUID().toString());
        input.setImage(input.getCapturedImage());
        input.setImageId(input.getCapturedImageId());
        input.setErrorCode(errorCode);
        handle(input, rootNode);
        log.error("channelId[{}], scheduled the root handle node[{}]", channelId, rootNode.getName());
    }

    /**
     * 根据节点初始化生成一个handler并异步执行
     * 
     * @param input 输入
     * @param node 节点
     */
    public void handle(Input input, HandlerDto node){
        // A null result means the instance, type, enum entry or constructor could not be resolved;
        // the reason is already logged.
        AbstractHandler handler = this.getHandler(node, input, this);
        if (handler == null){
            log.error("no handler generated for node: {}", node.getId());
            return;
        }
        log.debug("treeId[{}], handler[{}] created", node.getTreeId(), node.getName());
        // 获取配置
        HandlerTreeDto handlerTree = treeInstanceCache.getById(node.getTreeId());
        // If the tree or its video config is missing, or the capture type is not file, the task
        // goes to the channel pool.
        VedioConfigDto videoConfig = handlerTree != null ? videoConfigCache.get(handlerTree.getChannelId()) : null;
        // 根据处理器配置选择执行线程池
        if (videoConfig != null && CaptureTypeEnum.file.name().equals(videoConfig.getCaptureType())){
            // When all 4 file workers are busy, this thread runs the handler itself, so the call
            // can block until it finishes.
            fileExecutorService.submit(() -> this.handle(handler, node));
            log.debug("treeId[{}], handler[{}] begin submit, FileHandlerWorker", node.getTreeId(), node.getName());
        } else{
            channelExecutorService.submit(() -> this.handle(handler, node));
            log.debug("treeId[{}], handler[{}] begin submit, ChannelHandlerWorker", node.getTreeId(), node.getName());
        }
        log.debug("treeId[{}], handler[{}] submitted", node.getTreeId(), node.getName());
    }

    private void handle(AbstractHandler handler, HandlerDto node){
        long start = System.currentTimeMillis();
        try{
            // Exceptions are caught here because submit would otherwise keep them in the discarded
            // Future, and the timing is still logged.
            handler.process();
        } catch (Exception e){
            log.error(e.getMessage(), e);
        } finally{
            long cost = (System.currentTimeMillis() - start);
            if (cost < 1000){
                log.info("{} {} process cost {}ms", "HandlerWorker", node.getId(), cost);
            } else{
                log.info("{} {} process too long, cost {}ms", "HandlerWorker", node.getId(), cost);
            }
        }
    }

    private AbstractHandler getHandler(HandlerDto node, Input input, HandlerScheduler handlerScheduler){
        // Resolution goes from node id to handler instance, then to a type code, then to a
        // HandlerEnum entry that gives the handler class and its input class.
        HandlerDto handler = handlerInstanceCache.getById(node.getId());
        if (handler == null){
            log.error("no handler instance for node: {}", node.getId());
            return null;
        }

        String handlerType = handlerTypeCache.getCodeById(handler.getHandlerTypeId());
        if (handlerType == null){
            log.error("no handler type for id: {}", handler.getHandlerTypeId());
            return null;
        }

        try{
            // 创建handler
            HandlerEnum handlerEnum = HandlerEnum.getByHandlerType(HandlerTypeEnum.valueOf(handlerType));
            if (handlerEnum == null){
                log.error("not valid handlerType[{}]", handlerType);
                return null;
            }

            input = getInput(input, handlerEnum.getInputClass());
            Class<? extends AbstractHandler> clazz = handlerEnum.getClazz();
            // getDeclaredConstructor matches exact parameter types: the node's runtime class, the
            // enum's input class, String and HandlerScheduler, in that order. Any mismatch ends in
            // the catch.
            Constructor<? extends AbstractHandler> constructor = clazz.getDeclaredConstructor(node.getClass(),
                handlerEnum.getInputClass(),
                String.class,
                HandlerScheduler.class);
            return constructor.newInstance(node, input, handler.getConfigJson(), handlerScheduler);
        } catch (Exception e){
            log.error("create handler exception:" + e.toString(), e);
            return null;
        }
    }

    private Input getInput(Input input, Class<? extends Input> toClass)
        throws IllegalAccessException, InstantiationException{
        // This needs an accessible no-argument constructor. copyProperties copies each property
        // that is readable on the source and writable on the target; properties with no match are
        // left at their defaults.
        Input result = toClass.newInstance();
        BeanUtils.copyProperties(input, result);
        return result;
    }
}
