/*
 * Indexes handler types by id, replaced as a whole by save, with lookups by id or by code and a
 * view of all types.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.HandlerTypeDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MtsHandlerTypeCache {
	
	private Map<String, HandlerTypeDto> byIdMap = Maps.newHashMap();
	
	/**
	 * Builds the new map fully before assigning it; a repeated id keeps the last entry in the
	 * list.
	 */
	public void save(List<HandlerTypeDto> list) {
		Map<String, HandlerTypeDto> byIdMap = Maps.newHashMap();
		for (HandlerTypeDto item : list) {
			byIdMap.put(item.getId(), item);
		}
		this.byIdMap = byIdMap;
	}
	
	/**
	 * Returns the values view of the map current at call time, not a copy, so it does not follow a
	 * later save, which assigns a different map.
	 */
	public Collection<HandlerTypeDto> getAll() {
		return this.byIdMap.values();
	}
	
	public HandlerTypeDto getById(String id) {
		if (!byIdMap.containsKey(id)) {
			return null;
		}
		return byIdMap.get(id);
	}
	
	/**
	 * Returns null when the id is unknown.
	 */
	public String getCodeById(String id) {
		HandlerTypeDto dto = getById(id);
		return dto == null ? null : dto.getCode();
	}
	
}
