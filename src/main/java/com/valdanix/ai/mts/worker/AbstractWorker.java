/*
 * Runs missions asynchronously on a fixed thread pool, and each subclass supplies the pool's name
 * and the processing step. init must run before execute, because execute submits to the pool that
 * init creates. Each task calls process, logs any exception it throws and then logs the elapsed
 * milliseconds. When the queue is full, the oldest waiting mission is discarded to make room for
 * the new one.
 */
package com.valdanix.ai.mts.worker;

import com.valdanix.ai.mts.dto.MissionDto;
import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWorker{

    private static final Logger log = LoggerFactory.getLogger(AbstractWorker.class);

    private ExecutorService executorService;

    @PostConstruct
    public void init() {
        // Core and maximum sizes are both the processor count, so with eight processors eight
        // threads run missions and up to 100 more wait in the queue.
        executorService = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(),
                Runtime.getRuntime().availableProcessors(),
                120L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(100),
                new NamedThreadFactory(getWorkerName()),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        // Once the pool is shut down, a rejected mission is dropped without a log
                        // entry, so missions sent after destroy never run.
                        if (!e.isShutdown()) {
                            e.getQueue().poll();
                            log.info("{} task full, drop oldest task", getWorkerName());
                            e.execute(r);
                        }
                    }
                });
    }

    @PreDestroy
    public void destroy() {
        executorService.shutdown();
    }

    protected abstract String getWorkerName();

    public void execute(MissionDto dto) {
        executorService.submit(() -> {
            long startTime = System.currentTimeMillis();
            try {
                process(dto);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                log.info("{} process cost {}ms", getWorkerName(), System.currentTimeMillis() - startTime);
            }
        });
    }

    protected abstract void process(MissionDto dto) throws Exception;
}
