/*
 * Keeps video channel configurations in memory as a list plus three indexes: by channel id, by
 * channel code and by tenant id. save rebuilds all four from a full list, and deleteByChannelId
 * rebuilds them from the current list minus one channel. In both, new structures are built locally
 * and then assigned to the fields. Readers return the held structures directly, except the brief
 * tenant view, which copies each entry into a smaller DTO.
 */
package com.valdanix.ai.base.cache;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.dto.VideoConfigSimpleDto;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class VideoChannelCache {
    /**
     * Keeps every saved item in input order, including repeats; deleteByChannelId rebuilds from
     * this list.
     */
    private List<VedioConfigDto> cache = Lists.newArrayList();
    private Map<String, VedioConfigDto> byChannelIdMap = Maps.newHashMap();
    private Map<String, VedioConfigDto> byChannelCodeMap = Maps.newHashMap();
    private Map<String, List<VedioConfigDto>> byTenantIdMap = Maps.newHashMap();

    public void save(List<VedioConfigDto> list) {
        List<VedioConfigDto> cache = Lists.newArrayList();
        Map<String, VedioConfigDto> byChannelIdMap = Maps.newHashMap();
        Map<String, VedioConfigDto> byChannelCodeMap = Maps.newHashMap();
        Map<String, List<VedioConfigDto>> byTenantIdMap = Maps.newHashMap();
        for (VedioConfigDto item : list) {
            cache.add(item);
            // Repeated channel ids or codes keep the last item in these indexes, while the list
            // and tenant lists keep all of them.
            byChannelIdMap.put(item.getVideoChannelId(), item);
            byChannelCodeMap.put(item.getChannelCode(), item);
            // Creates a tenant's list on first sight, so each tenant key maps to its channels in
            // list order.
            if (!byTenantIdMap.containsKey(item.getTenantId())) {
                byTenantIdMap.put(item.getTenantId(), Lists.newArrayList());
            }
            byTenantIdMap.get(item.getTenantId()).add(item);
        }
        this.cache = cache;
        this.byChannelIdMap = byChannelIdMap;
        this.byChannelCodeMap = byChannelCodeMap;
        this.byTenantIdMap = byTenantIdMap;
    }

    public List<VedioConfigDto> getAll() {
        // Returns the held list itself, so caller changes alter the cache until the next save or
        // delete.
        return cache;
    }

    /**
     *@description 根据 取景器编号 获取取景器信息
     */
    public VedioConfigDto getByChannelCode(String code) {
        if (!byChannelCodeMap.containsKey(code)) {
            return null;
        }
        return byChannelCodeMap.get(code);
    }

    /**
     *@description 根据 租户id 获取取景器列表
     */
    public List<VedioConfigDto> getByTenantId(String tenantId) {
        if (!byTenantIdMap.containsKey(tenantId)) {
            return null;
        }
        return byTenantIdMap.get(tenantId);
    }

    /**
     *@description 根据 取景器 id 获取取景器信息
     */
    public VedioConfigDto getByChannelId(String channelId) {
        if (!byChannelIdMap.containsKey(channelId)) {
            return null;
        }
        return byChannelIdMap.get(channelId);
    }

    /**
     *@description 根据 取景器 id 删除取景器信息
     */
    public void deleteByChannelId(String channelId) {
        List<VedioConfigDto> cache = Lists.newArrayList();
        Map<String, VedioConfigDto> byChannelIdMap = Maps.newHashMap();
        Map<String, VedioConfigDto> byChannelCodeMap = Maps.newHashMap();
        Map<String, List<VedioConfigDto>> byTenantIdMap = Maps.newHashMap();
        for (VedioConfigDto item : this.cache) {
            // Every entry with this channel id is dropped, not only the first, and each item needs
            // a non-null channel id. Example: for list [A(id 1), B(id 2)], deleting "2" leaves
            // list [A], with B gone from all three maps.
            if (item.getVideoChannelId().equals(channelId)) {
                continue;
            }
            cache.add(item);
            byChannelIdMap.put(item.getVideoChannelId(), item);
            byChannelCodeMap.put(item.getChannelCode(), item);
            if (!byTenantIdMap.containsKey(item.getTenantId())) {
                byTenantIdMap.put(item.getTenantId(), Lists.newArrayList());
            }
            byTenantIdMap.get(item.getTenantId()).add(item);
        }
        this.cache = cache;
        this.byChannelIdMap = byChannelIdMap;
        this.byChannelCodeMap = byChannelCodeMap;
        this.byTenantIdMap = byTenantIdMap;
    }

    /**
     *@description 根据 租户id 获取取景器列表简洁信息
     */
    public List<VideoConfigSimpleDto> getByTenantIdInBrief(String tenantId) {
        // 1. 判断该租户是否存在
        if (!byTenantIdMap.containsKey(tenantId)) {
            // Returns null, not an empty list, for a tenant with no channels.
            return null;
        }
        // 2. 将列表中其他信息抽离
        return byTenantIdMap.get(tenantId).stream().map(v -> {
            try {
                // An entry whose copy fails becomes a null element in the result rather than being
                // dropped.
                return BeanUtil.copy(v, VideoConfigSimpleDto.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }).collect(Collectors.toList());
    }
}
