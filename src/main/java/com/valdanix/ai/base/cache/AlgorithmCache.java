/*
 * Holds algorithm records in memory keyed by id; save replaces the whole set and getById reads
 * from it.
 */
package com.valdanix.ai.base.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.AlgorithmDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 *@description 算法 缓存
 */
@Component
public class AlgorithmCache {
    private Map<String, AlgorithmDto> byIdMap = Maps.newHashMap();

    /**
     * Fills a new map first, then assigns it, so lookups keep using the old map until the new one
     * is complete. Duplicate ids keep the last item.
     */
    public void save(List<AlgorithmDto> list) {
        Map<String, AlgorithmDto> byIdMap = Maps.newHashMap();
        for (AlgorithmDto item : list) {
            byIdMap.put(item.getId(), item);
        }
        this.byIdMap = byIdMap;
    }

    /**
     *@description 根据 id 获取算法信息
     */
    public AlgorithmDto getById(String algorithmId) {
        // An unknown id gives null.
        if (!byIdMap.containsKey(algorithmId)) {
            return null;
        }
        return byIdMap.get(algorithmId);
    }
}
