package com.valdanix.ai.base.api.service;

import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.TagDto;

import java.util.List;

/**
 * Service contract for handling alarms raised on a monitor, including low-confidence results and
 * saving images.
 */
public interface IAlarmProcessApiService {

    /**
     *
     * @param height 图片高度
     * @param width 图片宽度
     */
    void processAlarm(MonitorDto monitorDto, int height, int width, List<TagDto> tagDtoList);

    /**
     * 处理低于置信度阈值的告警
     */
    void processLowConfidence(MonitorDto monitorDto, int height, int width, List<TagDto> tagDtoList);

    /**
     * Stores a picture for the monitor; height and width are passed through as given.
     */
    void savePic(MonitorDto monitorDto, int type, int height, int width, List<TagDto> tagDtoList);
}
