package com.valdanix.util.redis;

/**
 * Stand-in for the maker's central cache (its library is not served): values kept in Redis by key.
 */
public interface ICentralCacheService {

    boolean containsKey(String key);

    <T> T getObject(String key, Class<T> clazz);

    void putObject(String key, Object value);

    void putObjectWithExpireTime(String key, Object value, long expireSeconds);

    void removeObject(String key);
}
