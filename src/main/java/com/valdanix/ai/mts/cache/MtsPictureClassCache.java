/*
 * Indexes picture classes by id; save swaps in a freshly built map, and getById returns null for
 * ids absent from the last saved list.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.PictureClassDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MtsPictureClassCache {
	
	private Map<String, PictureClassDto> byIdMap = Maps.newHashMap();
	
	/**
	 * The field is reassigned only after the loop, so lookups during a save use the previous map;
	 * duplicate ids keep the later item.
	 */
	public void save(List<PictureClassDto> list) {
		Map<String, PictureClassDto> byIdMap = Maps.newHashMap();
		for (PictureClassDto item : list) {
			byIdMap.put(item.getId(), item);
		}
		this.byIdMap = byIdMap;
	}
	
	public PictureClassDto getById(String id) {
		if (!byIdMap.containsKey(id)) {
			return null;
		}
		return byIdMap.get(id);
	}
	
}
