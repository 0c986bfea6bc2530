/*
 * Declares the alarm pipeline for a MonitorDto: processAlarm and processLowConfidence store the
 * picture with its tags, and processAlarm also keeps a monitor record and publishes it, while the
 * upload methods first enrich the DTO and build its tags.
 */
package com.valdanix.ai.base.service;

import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.TagDto;

import java.util.List;

/**
 * 监控服务类
 */
public interface IAlarmProcessService {

    /**
     * 告警信息处理
     * @param regulationDto
     */
    void processAlarm(MonitorDto regulationDto, int height, int width, List<TagDto> tags);

    /**
     * 低置信率
     * @param regulationDto
     */
    void processLowConfidence(MonitorDto regulationDto, int height, int width, List<TagDto> tags);

    /**
     * The type argument sets the picture category; the implementation passes PicTypeEnum SAVE or
     * LOW_CONFIDENCE codes.
     */
    void savePic(MonitorDto regulationDto, int type, int height, int width, List<TagDto> tags);

    /**
     * 告警推送
     * @param dto
     */
    void uploadMonitor(MonitorDto dto);

    /**
     * 低置信率
     * @param dto
     */
    void uploadLowConfidence(MonitorDto dto);

}
