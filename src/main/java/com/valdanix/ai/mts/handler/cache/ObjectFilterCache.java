/*
 * Keeps an Integer per String key in a Guava cache held as a Spring bean; entries expire ten
 * minutes after the last write and at most 10,000 keys are held.
 */
package com.valdanix.ai.mts.handler.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 对象筛选缓存
 */
@Component
public class ObjectFilterCache {

    private Cache<String, Integer> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .maximumSize(10000)
            .concurrencyLevel(8)
            .build();

    public Integer get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, Integer data) {
        cache.put(key, data);
    }

    /**
     * Invalidating a key that is not present does nothing.
     */
    public void remove(String key) {
        cache.invalidate(key);
    }
}
