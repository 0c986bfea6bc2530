/*
 * Tracks which channels are running, per channel id and uuid, and which channels have connected.
 * put and drop keep four structures in step: a name and a last put time per channelId:uuid key, a
 * uuid set per channel, and a set of running channel ids that keeps a channel until its last uuid
 * is dropped. getAll turns the per-key data into a nested map for display, while putConnected and
 * getChannelCodesNotConnected track connection state separately.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import org.apache.commons.lang3.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class VideoRunningCache {
	
	private Map<String, String> byChannelIdNameMap = Maps.newConcurrentMap();
	private Set<String> channelIdSet = Sets.newCopyOnWriteArraySet();
	private Map<String, Long> byChannelIdTimeMap = Maps.newConcurrentMap();	// 最近推图时间
	
	/**
	 * Uuids currently registered per channel; a set is created on the first put and left in place
	 * after its last uuid is dropped.
	 */
	private Map<String, Set<String>> byChannelIdUuidsMap = Maps.newConcurrentMap();
	private Map<String, Boolean> byChannelIdConnectedMap = Maps.newConcurrentMap();
	private Map<String, String> byChannelIdCodeMap = Maps.newConcurrentMap();
	
	private String getKey(String channelId, String uuid) {
		return channelId + ":" + uuid;
	}
	
	/**
	 * Calling put again for the same pair refreshes its name and time; putIfAbsent keeps an
	 * existing uuid set, so concurrent puts for one channel add to the same set.
	 */
	public void put(String channelId, String uuid, String channelName) {
		byChannelIdNameMap.put(getKey(channelId, uuid), channelName);
		byChannelIdTimeMap.put(getKey(channelId, uuid), System.currentTimeMillis());
		
		byChannelIdUuidsMap.putIfAbsent(channelId, Sets.newConcurrentHashSet());
		byChannelIdUuidsMap.get(channelId).add(uuid);
		
		channelIdSet.add(channelId);
	}
	
	public void drop(String channelId, String uuid) {
		byChannelIdNameMap.remove(getKey(channelId, uuid));
		byChannelIdTimeMap.remove(getKey(channelId, uuid));
		
		Set<String> uuidSet = byChannelIdUuidsMap.get(channelId);
		if (CollectionUtils.isNotEmpty(uuidSet)) {
			uuidSet.remove(uuid);
		}
		
		// Also true when no uuid set exists for the channel, so a drop for an unknown channel
		// still removes its id from the running set.
		if (CollectionUtils.isEmpty(uuidSet)) {
			channelIdSet.remove(channelId);
		}
	}
	
	/**
	 * Groups entries under channelId:channelName, mapping each uuid to its last put time formatted
	 * as yyyy-MM-dd HH:mm:ss.SSS, or null when no time is stored. For example, key c1:u1 named
	 * Gate gives {"c1:Gate": {"u1": time}}.
	 */
	public Map getAll() {
		Map<String, Map<String, String>> map = Maps.newHashMap();
		for (String key : byChannelIdNameMap.keySet()) {
			// Precondition: channelId and uuid contain no colon, since the key is split on each
			// colon and only the first two parts are read.
			String[] splits = key.split(":");
			String channelId = splits[0];
			String uuid = splits[1];
			String channelName = byChannelIdNameMap.get(key);
			String newKey = channelId + ":" + channelName;
			map.putIfAbsent(newKey, Maps.newHashMap());
			
			Long lastTime = byChannelIdTimeMap.get(key);
			if (lastTime != null) {
				Date date = new Date(lastTime);
				SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String dateString = dateFormat.format(date);
				map.get(newKey).put(uuid, dateString);
			} else {
				map.get(newKey).put(uuid, null);
			}
		}
		return map;
	}
	
	public boolean isVideoRunning(String channelId) {
		return channelIdSet.contains(channelId);
	}
	
	/**
	 * The code is always stored, even when the connected flag is left unchanged.
	 */
	public void putConnected(String channelId, String channelCode, boolean connected) {
		byChannelIdCodeMap.put(channelId, channelCode);
		
		// 已经连接时，状态不会变化
		Boolean cachedConnected = byChannelIdConnectedMap.get(channelId);
		// A missing or false entry takes the new value, so the flag can turn from false to true
		// but never back.
		if (cachedConnected == null || !cachedConnected) {
			byChannelIdConnectedMap.put(channelId, connected);
		}
	}
	
	/**
	 * Collects the codes of channels whose flag is false, skipping blank codes; channels that
	 * never called putConnected are not listed.
	 */
	public List<String> getChannelCodesNotConnected() {
		List<String> channelCodes = Lists.newArrayList();
		for (String channelId : byChannelIdConnectedMap.keySet()) {
			if (!byChannelIdConnectedMap.get(channelId)) {
				String channelCode = byChannelIdCodeMap.get(channelId);
				if (StringUtils.isNotBlank(channelCode)) {
					channelCodes.add(channelCode);
				}
			}
		}
		return channelCodes;
	}
	
}
