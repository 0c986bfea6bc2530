/*
 * Declares the channel listening lifecycle that MtsSyncScheduler drives (start, update config,
 * end), along with counts and lookups about running channels and files.
 */
package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.VedioConfigDto;

import java.util.List;
import java.util.Map;

/**
 * 核心算法监控服务
 */
public interface IMtsMonitorService {

    /**
     * 开始监听通道
     */
    void startListen(VedioConfigDto dto);

    /**
     * 更新通道配置
     */
    void updateConfig(VedioConfigDto dto);

    /**
     * 结束监听通道
     */
    void endListen(String channelId);

    int getChannelRunningWay();

    int getFileRunningWay();

    Map getVideoRunning();

    List<String> getChannelCodesNotConnected();
}
