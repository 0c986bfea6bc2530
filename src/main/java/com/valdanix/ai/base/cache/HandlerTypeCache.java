/*
 * Stores handler template types in memory keyed by id, replaced wholesale by save, and serves them
 * one by one or all together.
 */
package com.valdanix.ai.base.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.HandlerTypeDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class HandlerTypeCache {
    private Map<String, HandlerTypeDto> byIdMap = Maps.newHashMap();

    /**
     * Duplicate ids keep the last item; the field is swapped only after the new map is filled.
     */
    public void save(List<HandlerTypeDto> list) {
        Map<String, HandlerTypeDto> byIdMap = Maps.newHashMap();
        for (HandlerTypeDto item : list) {
            byIdMap.put(item.getId(), item);
        }
        this.byIdMap = byIdMap;
    }

    /**
     *@description 获取全部 算法处理模板类型
     */
    public Collection<HandlerTypeDto> getAll() {
        // Returns the live values view of the current map, not a copy. Removing from it changes
        // the cache, and a view already held does not follow a later save.
        return byIdMap.values();
    }

    /**
     *@description 根据 id 获取算法处理模板类型 信息
     */
    public HandlerTypeDto getById(String handlerTypeId) {
        if (!byIdMap.containsKey(handlerTypeId)) {
            return null;
        }
        return byIdMap.get(handlerTypeId);
    }
}
