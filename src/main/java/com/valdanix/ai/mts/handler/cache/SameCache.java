/*
 * Keeps one BufferedImage per String key for a short time: each entry is dropped one minute after
 * its last put, or sooner once more than 1,000 keys are held.
 */
package com.valdanix.ai.mts.handler.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 时间相同处理缓存
 */
@Component
public class SameCache {

    private Cache<String, BufferedImage> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .maximumSize(1000)
            .concurrencyLevel(8)
            .build();

    /**
     * Returns null if the key was not written within the last minute.
     */
    public BufferedImage get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, BufferedImage data) {
        cache.put(key, data);
    }
}
