package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.VideoConfigDto;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class VideoConfigCache {
	
	/**
	 * The map is static, so every instance and the static getter share it.
	 */
	private static Map<String, VideoConfigDto> cache = Maps.newConcurrentMap();
	
	public VideoConfigDto get(String key) {
		return cache.get(key);
	}
	
	public VideoConfigDto put(String key, VideoConfigDto dto) {
		return cache.put(key, dto);
	}
	
	public static String getVideoTenantId(String key) {
		VideoConfigDto dto = cache.get(key);
		if (dto != null) {
			return dto.getTenantId();
		}
		return null;
	}
	
}
