/*
 * Keeps video config records by key in a static concurrent map, so every instance and the static
 * getVideoTenantId read the same entries.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.VedioConfigDto;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class VideoConfigCache {
	
	/**
	 * Static so that getVideoTenantId can read it without an instance; put returns the record it
	 * replaced, or null.
	 */
	private static Map<String, VedioConfigDto> cache = Maps.newConcurrentMap();
	
	public VedioConfigDto get(String key) {
		return cache.get(key);
	}
	
	public VedioConfigDto put(String key, VedioConfigDto dto) {
		return cache.put(key, dto);
	}
	
	public static String getVideoTenantId(String key) {
		VedioConfigDto dto = cache.get(key);
		if (dto != null) {
			return dto.getTenantId();
		}
		return null;
	}
	
}
