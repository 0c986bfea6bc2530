/*
 * Keeps OCR detection results per channel and timestamp for one minute, so a result stored by put
 * can be read back by get with the same pair.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdanix.ai.commons.dto.OcrDetectionObj;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class CarNumberCache {

	private Cache<String, OcrDetectionObj> cache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES)
			.maximumSize(10000).concurrencyLevel(8).build();

	/**
	 * Joins the pair with a colon, e.g. channel "c1" at timestamp 1700 gives key "c1:1700"; get
	 * returns null when no entry exists or it has expired.
	 */
	private String getKey(String channelId, long timestamp) {
		return channelId + ":" + timestamp;
	}

	public void put(String channelId, long timestamp, OcrDetectionObj obj) {
		cache.put(getKey(channelId, timestamp), obj);
	}

	public OcrDetectionObj get(String channelId, long timestamp) {
		return cache.getIfPresent(getKey(channelId, timestamp));
	}

}
