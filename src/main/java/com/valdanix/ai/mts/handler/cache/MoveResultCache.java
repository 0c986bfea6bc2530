/*
 * Stores a String per String key in a Guava cache held as a Spring bean, expiring each entry
 * thirty minutes after its write and holding at most 1,000 keys.
 */
package com.valdanix.ai.mts.handler.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 动态通道初筛异常信息缓存
 */
@Component
public class MoveResultCache {

    private Cache<String, String> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .maximumSize(1000)
            .concurrencyLevel(8)
            .build();

    /**
     * Null when absent, expired or evicted.
     */
    public String get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, String data) {
        cache.put(key, data);
    }

}
