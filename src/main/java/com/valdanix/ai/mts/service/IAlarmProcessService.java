package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.TagDto;

import java.util.List;

/**
 * Alarm handling for monitor results; every method may throw.
 */
public interface IAlarmProcessService {
    /**
     * 处理最终的报警信息
     * @param monitor
     * @param height
     * @param width
     * @param tags
     */
    void processAlarm(MonitorDto monitor, int height, int width, List<TagDto> tags) throws Exception;

    /**
     * 处理置信度过低的抓拍记录
     * @param monitor
     * @param height
     * @param width
     * @param tags
     * @throws Exception
     */
    void processLowConfidence(MonitorDto monitor, int height, int width, List<TagDto> tags) throws Exception;

    /**
     * 保存图片
     * @param monitor
     * @param type
     * @param height
     * @param width
     * @param tags
     * @throws Exception
     */
    void savePic(MonitorDto monitor, int type, int height, int width,
                        List<TagDto> tags) throws Exception;
}
