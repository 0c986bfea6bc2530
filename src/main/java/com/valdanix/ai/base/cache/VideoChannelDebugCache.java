/*
 * Keeps channel debug records in memory keyed by channel id. Saving a list replaces the whole map,
 * while saving one record writes into the current map.
 */
package com.valdanix.ai.base.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.VideoChannelDebugDto;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 *@description 视频取景器 调试信息 缓存
 */
@Component
public class VideoChannelDebugCache {
    private Map<String, VideoChannelDebugDto> byChannelIdMap = Maps.newHashMap();

    public void save(List<VideoChannelDebugDto> list) {
        Map<String, VideoChannelDebugDto> byChannelIdMap = Maps.newHashMap();
        for (VideoChannelDebugDto item : list) {
            byChannelIdMap.put(item.getChannelId(), item);
        }
        this.byChannelIdMap = byChannelIdMap;
    }

    /**
     * Unlike the list form, this adds or overwrites one entry in place, so a record saved here is
     * lost when a later list save swaps in a new map.
     */
    public void save(VideoChannelDebugDto dto) {
        byChannelIdMap.put(dto.getChannelId(), dto);
    }

    /**
     *@description 获取所有
     */
    public List<VideoChannelDebugDto> getAll() {
        // Returns a new list each call; order follows the map, not insertion.
        return Lists.newArrayList(byChannelIdMap.values());
    }

    /**
     *@description 根据 取景器 id 获取取景器调试信息
     */
    public VideoChannelDebugDto getByChannelId(String channelId) {
        if (!byChannelIdMap.containsKey(channelId)) {
            return null;
        }
        return byChannelIdMap.get(channelId);
    }
}
