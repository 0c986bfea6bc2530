/*
 * Exposes alarm handling through the API service interface by forwarding each call to the injected
 * alarm process service. The monitor record, image height and width, and tag list are passed on
 * unchanged. The class holds no state and does no checks, so any validation or failure comes from
 * that service.
 */
package com.valdanix.ai.base.api.service.impl;

import com.valdanix.ai.base.api.service.IAlarmProcessApiService;
import com.valdanix.ai.base.service.IAlarmProcessService;
import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.TagDto;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 *@description 报警信息处理 服务
 */
@Service
public class AlarmProcessApiServiceImpl implements IAlarmProcessApiService {
    @Autowired
    private IAlarmProcessService alarmProcessService;

    @Override
    public void processAlarm(MonitorDto dto, int height, int width, List<TagDto> tags) {
        alarmProcessService.processAlarm(dto, height, width, tags);
    }

    @Override
    public void processLowConfidence(MonitorDto dto, int height, int width, List<TagDto> tags) {
        alarmProcessService.processLowConfidence(dto, height, width, tags);
    }

    @Override
    public void savePic(MonitorDto dto, int type, int height, int width, List<TagDto> tags) {
        // The type value is passed through as given; what it selects is decided by the alarm
        // process service.
        alarmProcessService.savePic(dto, type, height, width, tags);
    }
}
