package com.valdanix.ai.mts.service;

/**
 * 通道链路告警
 */
public interface IChannelAlarmService {

    /**
     * 链路无法连接告警
     */
    void alarm(String channelId, String rtsp);

    /**
     * 链路恢复
     */
    void release(String channelId);
}
