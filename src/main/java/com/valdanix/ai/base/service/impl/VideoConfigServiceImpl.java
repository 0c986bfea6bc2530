/*
 * Keeps the video channel cache in step with a remote video configuration plus local video-file
 * configurations, and answers channel lookups from that cache. syncConfig fetches the remote JSON,
 * builds a map keyed by channel id, compares it with the cached channels, and saves one combined
 * list. Channels that disappeared are marked needClose, and every channel gets its current handler
 * tree attached. File-type channels are also checked or stopped through VideoFileServiceImpl.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdanix.ai.base.cache.HandlerTreeInstanceCache;
import com.valdanix.ai.base.cache.VideoChannelCache;
import com.valdanix.ai.base.config.AddressConfig;
import com.valdanix.ai.base.service.IVideoConfigService;
import com.valdanix.ai.commons.dto.HandlerTreeDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.enums.CaptureTypeEnum;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VideoConfigServiceImpl implements IVideoConfigService {
    private static final Logger log = LoggerFactory.getLogger(VideoConfigServiceImpl.class);

    @Autowired
    private HandlerTreeInstanceCache handlerTreeInstanceCache;

    @Autowired
    private AddressConfig addressConfig;

    @Autowired
    private VideoChannelCache videoChannelCache;

    @Autowired
    private VideoFileServiceImpl videoFileService;

    @Override
    public void syncConfig() {
        JSONObject jo = null;
        Map<String, VedioConfigDto> newMap;
        try {
            jo = RestTemplateUtils.get(addressConfig.getVedioConfigUrl());
        } catch (Exception e) {
            log.error("获取视频配置失败:" + e.getMessage(), e);
            return;
        }
        try {
            newMap = getNewMap(jo);
        } catch (Exception e) {
            log.error("获取视频配置转换失败:" + e.getMessage(), e);
            return;
        }
        Map<String, VedioConfigDto> oldMap = getOldMap();
        // Holds channel ids present in the cache but absent from the new config. With cached {A,B}
        // and new {B,C}, the set is {A}, and A is saved with needClose true alongside B and C.
        Set<String> removedKeySet = Sets.newHashSet(oldMap.keySet());
        removedKeySet.removeAll(newMap.keySet());
        List<VedioConfigDto> dtoList = Lists.newArrayList();
        for (String item : removedKeySet) {
            VedioConfigDto vedioConfigDto = oldMap.get(item);
            // This marks the cached object itself so that consumers can close the channel.
            vedioConfigDto.setNeedClose(true);
            HandlerTreeDto tree = handlerTreeInstanceCache.getByChannelId(vedioConfigDto.getVideoChannelId());
            vedioConfigDto.setHandlerTree(tree);

            dtoList.add(vedioConfigDto);
        }
        for (VedioConfigDto vedioConfigDto : newMap.values()) {
            HandlerTreeDto tree = handlerTreeInstanceCache.getByChannelId(vedioConfigDto.getVideoChannelId());
            vedioConfigDto.setHandlerTree(tree);

            dtoList.add(vedioConfigDto);
        }

        // The list is saved sorted by channel name in descending order; the comparator needs every
        // channel name to be non-null.
        videoChannelCache.save(dtoList.stream().sorted(Comparator.comparing(VedioConfigDto::getChannelName).reversed()).collect(Collectors.toList()));
    }

    /**
     * A malformed entry is logged and skipped so the rest still load, and entries sharing a
     * channel id keep the last one. Local file configs are added afterwards and replace any remote
     * entry with the same channel id.
     */
    private Map<String, VedioConfigDto> getNewMap(JSONObject jo) {
        Map<String, VedioConfigDto> map = Maps.newHashMap();
        // fastjson returns null when "data" is absent; the loop then throws, and syncConfig
        // catches it and keeps the old cache.
        JSONArray js = jo.getJSONArray("data");

        for (int i = 0; i < js.size(); i++) {
            try {
                VedioConfigDto config = transConfig(js.getJSONObject(i));
                map.put(config.getVideoChannelId(), config);
            } catch (Exception e) {
                log.error("对象转换失败:" + e.getMessage(), e);
            }
        }
        // 添加本地视频配置
        List<VedioConfigDto> videoFileConfigs = videoFileService.findAll();
        videoFileConfigs.forEach(v -> {
            map.put(v.getVideoChannelId(), v);
        });
        return map;
    }

    /**
     * Serializes the entry back to a JSON string and parses it into VedioConfigDto.
     */
    private VedioConfigDto transConfig(JSONObject jo) {
        return JSON.parseObject(jo.toJSONString(), VedioConfigDto.class);
    }

    /**
     * Indexes the cached channels by channel id, matching the keys of the new map.
     */
    private Map<String, VedioConfigDto> getOldMap() {
        Collection<VedioConfigDto> col = videoChannelCache.getAll();
        Map<String, VedioConfigDto> map = Maps.newHashMap();
        if (CollectionUtils.isEmpty(col)) {
            return map;
        }
        for (VedioConfigDto dto : col) {
            map.put(dto.getVideoChannelId(), dto);
        }
        return map;
    }

    @Override
    public Map<String, VedioConfigDto> getAll() {
        Collection<VedioConfigDto> col = videoChannelCache.getAll();
        Map<String, VedioConfigDto> channelCodeMap = Maps.newHashMap();
        if (CollectionUtils.isEmpty(col)) {
            return channelCodeMap;
        }
        for (VedioConfigDto dto : col) {
            channelCodeMap.put(dto.getChannelCode(), dto);
        }
        return channelCodeMap;
    }

    @Override
    public VedioConfigDto getByChannel(final String channelCode) {
        return videoChannelCache.getByChannelCode(channelCode);
    }

    @Override
    public List<VedioConfigDto> getAllNotProcessed() {
        List<VedioConfigDto> all = videoChannelCache.getAll();
        return all.stream().filter(v -> !CaptureTypeEnum.file.name().equals(v.getCaptureType()) ||
                videoFileService.needToProcess(v.getFileConfig())).collect(Collectors.toList());
    }

    @Override
    public void deleteByChannelId(String channelId) {
        VedioConfigDto vedioConfigDto = videoChannelCache.getByChannelId(channelId);
        if (vedioConfigDto == null) {
            return;
        }
        // File channels are only marked stopped and stay in the cache, while other channels are
        // removed from it.
        if (CaptureTypeEnum.file.name().equals(vedioConfigDto.getCaptureType())) {
            videoFileService.setStopped(channelId);
        } else {
            videoChannelCache.deleteByChannelId(channelId);
        }
    }
}
