/*
 * Indexes algorithm records by id; save replaces the whole index, and getById returns null for ids
 * not in the latest list.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.AlgorithmDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MtsAlgorithmCache {
	
	private Map<String, AlgorithmDto> byIdMap = Maps.newHashMap();
	
	/**
	 * Fills a local map first and assigns the field once, so lookups keep the previous index until
	 * the new one is complete; duplicate ids keep the last record.
	 */
	public void save(List<AlgorithmDto> list) {
		Map<String, AlgorithmDto> byIdMap = Maps.newHashMap();
		for (AlgorithmDto item : list) {
			byIdMap.put(item.getId(), item);
		}
		this.byIdMap = byIdMap;
	}
	
	public AlgorithmDto getById(String id) {
		if (!byIdMap.containsKey(id)) {
			return null;
		}
		return byIdMap.get(id);
	}
	
}
