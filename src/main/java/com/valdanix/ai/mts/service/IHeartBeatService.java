/*
 * Declares a server heartbeat, per-channel heartbeats keyed by channel id and a uuid, a status
 * lookup by channel, and removal of one uuid's channel heartbeat.
 */
package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.ChannelMsgDto;

/**
 * 心跳服务
 */
public interface IHeartBeatService {

    /**
     * 服务器心跳
     */
    void sendServerHeartBeat();

    /**
     * 通道心跳
     */
    void sendChannelHeartBeat(String channelId, String uuid);

    ChannelMsgDto getStatus(String channelId);

    /**
     * 删除本uuid的通道心跳
     */
    void drop(String channelId, String uuid);
}
