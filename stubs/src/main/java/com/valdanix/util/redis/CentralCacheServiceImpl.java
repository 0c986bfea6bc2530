/*
 * Keeps each value in Redis as fastjson JSON text through StringRedisTemplate, and a key with no
 * value reads back as null.
 */
package com.valdanix.util.redis;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Stand-in implementation of {@link ICentralCacheService} over Spring Data Redis, values as JSON.
 */
@Service
public class CentralCacheServiceImpl implements ICentralCacheService {

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Override
    public boolean containsKey(String key) {
        return Boolean.TRUE.equals(redisTemplate.hasKey(key));
    }

    @Override
    public <T> T getObject(String key, Class<T> clazz) {
        String value = redisTemplate.opsForValue().get(key);
        return value == null ? null : JSON.parseObject(value, clazz);
    }

    @Override
    public void putObject(String key, Object value) {
        redisTemplate.opsForValue().set(key, JSON.toJSONString(value));
    }

    @Override
    public void putObjectWithExpireTime(String key, Object value, long expireSeconds) {
        redisTemplate.opsForValue().set(key, JSON.toJSONString(value), expireSeconds, TimeUnit.SECONDS);
    }

    @Override
    public void removeObject(String key) {
        redisTemplate.delete(key);
    }
}
