package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.VedioConfigDto;

/**
 * 视频通道配置
 */
public interface IVideoChannelService {

    /**
     * 按通道id查询配置, 不存在时返回null
     */
    VedioConfigDto getByChannelId(String channelId);
}
