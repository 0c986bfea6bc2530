/*
 * Keeps an Integer per String key in a Guava cache held as a Spring bean; each entry expires ten
 * minutes after it was last written.
 */
package com.valdanix.ai.mts.handler.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 通道名称：通道id 指定为10分钟过期时间
 */
@Component
public class FrameReadErrorCache {

    private Cache<String, Integer> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .maximumSize(10000)
            .concurrencyLevel(8)
            .build();

    /**
     * Returns null for a key that was never put, was removed, expired, or was evicted once more
     * than 10,000 keys were held.
     */
    public Integer get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, Integer data) {
        cache.put(key, data);
    }

    public void remove(String key) {
        cache.invalidate(key);
    }
}
