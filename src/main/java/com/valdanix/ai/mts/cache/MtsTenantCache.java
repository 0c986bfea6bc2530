/*
 * Indexes tenants by id, rebuilt in full on each save, with lookup by id and a list of all
 * tenants.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.TenantDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MtsTenantCache {
	
	private Map<String, TenantDto> byIdMap = Maps.newHashMap();
	
	/**
	 * Replaces the index with a map built from the list; an empty list clears it, and a repeated
	 * id keeps the last tenant.
	 */
	public void save(List<TenantDto> list) {
		Map<String, TenantDto> byIdMap = Maps.newHashMap();
		for (TenantDto item : list) {
			byIdMap.put(item.getId(), item);
		}
		this.byIdMap = byIdMap;
	}
	
	public TenantDto getById(String id) {
		if (!byIdMap.containsKey(id)) {
			return null;
		}
		return byIdMap.get(id);
	}
	
	/**
	 * Copies the values into a new list, so callers can change it without touching the cache.
	 */
	public List<TenantDto> getAll() {
		return Lists.newArrayList(byIdMap.values());
	}
	
}
