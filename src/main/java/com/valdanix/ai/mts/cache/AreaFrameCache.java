/*
 * Holds float arrays by string key in an in-memory Guava cache; get returns null for a missing or
 * expired key, and put replaces any entry under the same key.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class AreaFrameCache {

	/**
	 * Entries expire ten minutes after their last write, and Guava evicts entries to keep the
	 * count near 1000.
	 */
	private Cache<String, float[]> cache = CacheBuilder.newBuilder()
			.expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(1000).concurrencyLevel(8).build();

	public float[] get(String key) {
		return cache.getIfPresent(key);
	}
	
	public void put(String key, float[] data) {
		cache.put(key, data);
	}
	
}
