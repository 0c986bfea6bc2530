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
     * @param type 异常类型
     * @param priority 优先级
     */
    void processAlarm(MonitorDto monitorDto, int type, int priority, List<TagDto> tagDtoList);

    /**
     * 处理低于置信度阈值的告警
     */
    void processLowConfidence(MonitorDto monitorDto, int type, int priority, List<TagDto> data);

    /**
     * Stores a picture for the monitor; index and picBase are passed through as given.
     */
    void savePic(MonitorDto monitorDto, int type, int index, int picBase, List<TagDto> tagDtoList);
}
