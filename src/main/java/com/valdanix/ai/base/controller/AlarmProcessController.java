/*
 * HTTP entry points for posting alarms, low-confidence results and pictures. Each unpacks one
 * AlarmDto body into the monitor record, height, width and tags, hands them to the alarm process
 * API service and replies with a bare success. Exceptions from the service are not caught here and
 * reach the framework.
 */
package com.valdanix.ai.base.controller;

import com.valdanix.ai.base.api.service.IAlarmProcessApiService;
import com.valdanix.ai.commons.dto.AlarmDto;
import com.valdanix.ai.commons.dto.Result;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 报警上报: 报警记录, 低置信率图片, 图片保存
 */
@Api(value = "报警上报")
@RestController
@RequestMapping(value = "ai/base/alarm")
public class AlarmProcessController {

    @Autowired
    private IAlarmProcessApiService alarmProcessApiService;

    @PostMapping(value = "processAlarm")
    @ApiOperation(value = "报警")
    public Result<?> processAlarm(@RequestBody AlarmDto dto) {
        alarmProcessApiService.processAlarm(dto.getMonitor(), dto.getHeight(), dto.getWidth(), dto.getTags());
        return Result.newSuccess();
    }

    @PostMapping(value = "processLowConfidence")
    @ApiOperation(value = "低置信率")
    public Result<?> processLowConfidence(@RequestBody AlarmDto dto) {
        // Same arguments as processAlarm, routed to the low-confidence handler.
        alarmProcessApiService.processLowConfidence(dto.getMonitor(), dto.getHeight(), dto.getWidth(), dto.getTags());
        return Result.newSuccess();
    }

    /**
     * type 为图片类型(PicTypeEnum), 必填
     */
    @PostMapping(value = "savePic")
    @ApiOperation(value = "保存图片")
    public Result<?> savePic(@RequestBody AlarmDto dto) {
        // The only call that passes the picture type, placed between the monitor and the height.
        alarmProcessApiService.savePic(dto.getMonitor(), dto.getType(), dto.getHeight(), dto.getWidth(), dto.getTags());
        return Result.newSuccess();
    }
}
