/*
 * Keeps the latest captured frame per channel number, wrapped with its tenant, channel and capture
 * time, for up to ten minutes.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdanix.ai.mts.dto.simulate.RtspFrameDto;

import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

/**
 * 当前通道传来的图片信息
 *
 */
@Component
public class RtspFrameCache {
	
	/**
	 * Guava keeps about 512 frames at most; entries also vanish ten minutes after their last
	 * write, and get then returns null.
	 */
	private Cache<String, RtspFrameDto> cache = CacheBuilder.newBuilder()
			.expireAfterWrite(10, TimeUnit.MINUTES).maximumSize(512).concurrencyLevel(4).build();
	
	/**
	 * Keyed by channelNum only, so each put replaces the previous frame for that number; channelId
	 * is stored in the record but not used for lookup.
	 */
	public void put(String tenantId, String channelId, String channelNum, BufferedImage image, Long capturedTime) {
		RtspFrameDto dto = new RtspFrameDto();
		dto.setTenantId(tenantId);
		dto.setChannelId(channelId);
		dto.setChannelNum(channelNum);
		dto.setImage(image);
		dto.setCapturedTime(capturedTime);
		cache.put(channelNum, dto);
	}
	
	public RtspFrameDto get(String channelNum) {
		return cache.getIfPresent(channelNum);
	}
	
}
