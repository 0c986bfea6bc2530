/*
 * Maps a String key to a MoveCacheItem in a Guava cache held as a Spring bean, dropping an entry
 * thirty minutes after its last put or once more than 1,000 keys are held.
 */
package com.valdanix.ai.mts.handler.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 用来缓存动态通道信息
 */
@Component
public class MoveCache {

    private Cache<String, MoveCacheItem> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .maximumSize(1000)
            .concurrencyLevel(8)
            .build();

    /**
     * Null when absent or expired; the stored instance itself is returned, and changing its queues
     * does not reset the write timer.
     */
    public MoveCacheItem get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, MoveCacheItem data) {
        cache.put(key, data);
    }

}
