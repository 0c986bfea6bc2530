/*
 * Keeps image class records in memory keyed by id; save replaces them all, and readers fetch one
 * by id or a list of all.
 */
package com.valdanix.ai.base.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.PictureClassDto;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 *@description 图像类型 缓存
 */
@Component
public class PictureClassCache {
    private Map<String, PictureClassDto> byIdMap = Maps.newHashMap();

    /**
     * Builds the map first, then assigns it, so lookups see the old set until the new one is
     * complete. Duplicate ids keep the last entry.
     */
    public void save(List<PictureClassDto> list) {
        Map<String, PictureClassDto> byIdMap = Maps.newHashMap();
        for (PictureClassDto item : list) {
            byIdMap.put(item.getId(), item);
        }
        this.byIdMap = byIdMap;
    }

    /**
     *@description 根据 id 获取图像类型信息
     */
    public PictureClassDto getById(String id) {
        if (!byIdMap.containsKey(id)) {
            return null;
        }
        return byIdMap.get(id);
    }

    public List<PictureClassDto> getAll() {
        // Copies the values into a new list on each call, so callers can change it without
        // touching the cache; order follows the hash map, not the saved list.
        return byIdMap.values().stream().collect(Collectors.toList());
    }
}
