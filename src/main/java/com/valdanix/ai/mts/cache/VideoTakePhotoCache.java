/*
 * Keeps a boolean flag per key in a static map shared by all instances.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class VideoTakePhotoCache {
	
	private static Map<String, Boolean> cache = Maps.newConcurrentMap();
	
	/**
	 * Missing keys read as false.
	 */
	public boolean get(String key) {
		if (!cache.containsKey(key)) {
			return false;
		}
		Boolean val = cache.get(key);
		return val != null? val: false;
	}
	
	public void put(String key, Boolean bool) {
		cache.put(key, bool);
	}
	
}
