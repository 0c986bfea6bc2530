/*
 * Holds tenant records in memory keyed by id; save replaces the set in one assignment, and readers
 * get one tenant or a list of all.
 */
package com.valdanix.ai.base.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.TenantDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 *@description 租户 缓存
 */
@Component
public class TenantCache {
    private Map<String, TenantDto> byIdMap = Maps.newHashMap();

    /**
     * Duplicate ids keep the last tenant; a null list throws before the field changes, leaving the
     * old set.
     */
    public void save(List<TenantDto> list) {
        Map<String, TenantDto> byIdMap = Maps.newHashMap();
        for (TenantDto item : list) {
            byIdMap.put(item.getId(), item);
        }
        this.byIdMap = byIdMap;
    }

    /**
     *@description 根据 id 获取信息
     */
    public TenantDto getById(String id) {
        if (!byIdMap.containsKey(id)) {
            return null;
        }
        return byIdMap.get(id);
    }

    public List<TenantDto> getAll() {
        // Returns a fresh list each call, so callers may modify it; order is the hash map's.
        return Lists.newArrayList(byIdMap.values());
    }
}
