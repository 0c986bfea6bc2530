/*
 * Holds per-key Data windows of white-screen flags in a Guava cache. Entries are dropped ten
 * minutes after their last read or write, and at most 10000 keys are kept, so get returns null for
 * a new, idle or evicted key. The cache holds each Data by reference, so changes made to an object
 * returned by get also change the cached entry.
 */
package com.valdanix.ai.mts.handler.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 白屏判断窗口缓存：通道id 10分钟未访问过期
 */
@Component
public class WhiteScreenCache {

    private Cache<String, Data> cache = CacheBuilder.newBuilder()
            .expireAfterAccess(10, TimeUnit.MINUTES)
            .maximumSize(10000)
            .concurrencyLevel(8)
            .build();

    public Data get(String key) {
        return cache.getIfPresent(key);
    }

    public void put(String key, Data data) {
        cache.put(key, data);
    }

    /**
     * 最近帧是否白屏(环形), 已判断帧总数
     */
    @lombok.Data
    public static class Data {
        private boolean[] arr;
        private long total;
    }
}
