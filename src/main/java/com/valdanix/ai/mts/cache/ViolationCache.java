/*
 * Indexes violation records by id, replaced in full by save.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.ViolationDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ViolationCache {
	
	private Map<String, ViolationDto> byIdMap = Maps.newHashMap();
	
	/**
	 * Fills a new map before assigning it, so a repeated id keeps its last record and lookups use
	 * the old map until the assignment.
	 */
	public void save(List<ViolationDto> list) {
		Map<String, ViolationDto> byIdMap = Maps.newHashMap();
		list.stream().forEach(p -> {
			byIdMap.put(p.getId(), p);
		});
		this.byIdMap = byIdMap;
	}
	
	/**
	 * Returns null for an unknown id.
	 */
	public ViolationDto get(String violationId) {
		return byIdMap.get(violationId);
	}
	
}
