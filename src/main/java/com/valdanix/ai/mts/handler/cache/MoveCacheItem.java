/*
 * Holds per-key rolling state: a bounded queue of recent frames, a bounded queue of Boolean
 * results and a counter, each queue dropping its oldest element when a new one arrives at
 * capacity.
 */
package com.valdanix.ai.mts.handler.cache;

import com.google.common.collect.EvictingQueue;

import java.awt.image.BufferedImage;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class MoveCacheItem {

    /**
     * 动态通道的缓存图片队列
     */
    private EvictingQueue<BufferedImage> frameQueue;

    /**
     * 动态通道的缓存计算结果队列
     */
    private EvictingQueue<Boolean> resultQueue;

    /**
     * 动态通道的缓存计算真结果集计数器
     */
    private Integer trueResultCnt;

    /**
     * Both sizes must be zero or more or EvictingQueue.create throws; with frameQueueSize 3,
     * adding a fourth frame evicts the first.
     */
    public MoveCacheItem(int frameQueueSize, int resultQueueSize, int trueResultCnt) {
        frameQueue = EvictingQueue.create(frameQueueSize);
        resultQueue = EvictingQueue.create(resultQueueSize);
        this.trueResultCnt = trueResultCnt;
    }

    /**
     * 判断图片队列是否已满
     */
    public boolean getFrameQueueFull() {
        return frameQueue.remainingCapacity() == 0;
    }

    public int getFrameQueueSize() {
        return frameQueue.size();
    }

    /**
     * Takes the oldest frame and throws NoSuchElementException on an empty queue, so check
     * getFrameQueueSize first.
     */
    public BufferedImage getFrame() {
        return frameQueue.remove();
    }

    public void addFrame(BufferedImage data) {
        frameQueue.offer(data);
    }

    /**
     * 判断结果队列是否已满
     */
    public boolean getResultQueueFull() {
        return resultQueue.remainingCapacity() == 0;
    }


    public void addResult(boolean data) {
        resultQueue.add(data);
    }

    public Boolean getResult() {
        return resultQueue.remove();
    }
}
