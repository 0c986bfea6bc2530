/*
 * Indexes handler records by id; save replaces the whole index at once, and the getters read
 * whichever map was last assigned.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.HandlerDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class HandlerInstanceCache {
	
	private Map<String, HandlerDto> byIdMap = Maps.newHashMap();
	
	/**
	 * Builds a fresh map and swaps the field only after the loop, so lookups keep using the
	 * previous map while the new one is filled; a later duplicate id overwrites an earlier one.
	 */
	public void save(List<HandlerDto> list) {
		Map<String, HandlerDto> byIdMap = Maps.newHashMap();
		for (HandlerDto item : list) {
			byIdMap.put(item.getId(), item);
		}
		this.byIdMap = byIdMap;
	}
	
	public HandlerDto getById(String id) {
		if (!byIdMap.containsKey(id)) {
			return null;
		}
		return byIdMap.get(id);
	}
	
	/**
	 * Throws NullPointerException when the id is unknown, because getById returns null for it.
	 */
	public String getConfigById(String id) {
		return getById(id).getConfigJson();
	}
	
}
