/*
 * Maps a String key to a MoveCacheItem in a Guava cache separate from MoveCache, with the same
 * thirty-minute write expiry and 1,000-key limit.
 */
package com.valdanix.ai.mts.handler.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 静态通道的缓存结果
 */
@Component
public class StaticCache {

    private Cache<String, MoveCacheItem> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .maximumSize(1000)
            .concurrencyLevel(8)
            .build();

    /**
     * Null when absent or expired; the returned item is the stored instance.
     */
    public MoveCacheItem get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, MoveCacheItem data) {
        cache.put(key, data);
    }

}
