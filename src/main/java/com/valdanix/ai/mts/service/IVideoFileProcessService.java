package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.VideoFileProcessUpdateDto;

/**
 * 视频文件处理进度
 */
public interface IVideoFileProcessService {

    /**
     * 缓存中的处理进度, 不存在时返回null
     */
    VideoFileProcessUpdateDto getStatus(String channelId);

    /**
     * 缓存处理进度
     */
    void setProcess(VideoFileProcessUpdateDto dto);

    /**
     * 上报处理进度到基础服务
     */
    void updateProcess(VideoFileProcessUpdateDto dto);
}
