/*
 * Holds one debug settings record per channel id, replaced as a whole by save; get returns null
 * for channels not in the latest list.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.VideoChannelDebugDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MtsVideoChannelDebugCache {
	
	private Map<String, VideoChannelDebugDto> byChannelIdMap = Maps.newHashMap();
	
	public VideoChannelDebugDto get(String channelId) {
		if (!byChannelIdMap.containsKey(channelId)) {
			return null;
		}
		return byChannelIdMap.get(channelId);
	}
	
	/**
	 * Keyed by channel id rather than record id, so two records for one channel leave only the
	 * later; the map is assigned after it is complete.
	 */
	public void save(List<VideoChannelDebugDto> list) {
		Map<String, VideoChannelDebugDto> byChannelIdMap = Maps.newHashMap();
		for (VideoChannelDebugDto item : list) {
			byChannelIdMap.put(item.getChannelId(), item);
		}
		this.byChannelIdMap = byChannelIdMap;
	}
	
}
