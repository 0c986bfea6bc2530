/*
 * Declares access to video channel configuration, keyed by channel code or channel id;
 * AlarmProcessServiceImpl treats a null from getByChannel as an unknown channel.
 */
package com.valdanix.ai.base.service;

import com.valdanix.ai.commons.dto.VedioConfigDto;

import java.util.List;
import java.util.Map;

/**
 * vedio_config
 *
 */
public interface IVideoConfigService {

    /**
     * 同步视频配置
     */
    void syncConfig();

    Map<String, VedioConfigDto> getAll();

    VedioConfigDto getByChannel(String channelCode);

    List<VedioConfigDto> getAllNotProcessed();

    void deleteByChannelId(String id);

}
