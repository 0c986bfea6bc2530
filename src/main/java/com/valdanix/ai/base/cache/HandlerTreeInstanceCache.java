/*
 * Keeps one handler tree per video channel in memory, keyed by channel id; save swaps in a whole
 * new set and getByChannelId reads it.
 */
package com.valdanix.ai.base.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.HandlerTreeDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class HandlerTreeInstanceCache {
    private Map<String, HandlerTreeDto> byChannelIdMap = Maps.newHashMap();

    /**
     * If two trees share a channel id, the later one in the list wins. The new map is filled
     * before the field is replaced.
     */
    public void save(List<HandlerTreeDto> list) {
        Map<String, HandlerTreeDto> byChannelIdMap = Maps.newHashMap();
        for (HandlerTreeDto item : list) {
            byChannelIdMap.put(item.getChannelId(), item);
        }
        this.byChannelIdMap = byChannelIdMap;
    }

    /**
     *@description 根据 channelId 获取处理流程树
     */
    public HandlerTreeDto getByChannelId(String channelId) {
        // Unknown channel ids, including ones left out of the last save, yield null.
        if (!byChannelIdMap.containsKey(channelId)) {
            return null;
        }
        return byChannelIdMap.get(channelId);
    }
}
