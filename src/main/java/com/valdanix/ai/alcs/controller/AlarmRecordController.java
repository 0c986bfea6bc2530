/*
 * REST endpoints under cloud/ai/alarm for the alarm center. They list status and approval choices
 * and alarm types, find active and past alarms, approve an alarm and build a report. Each handler
 * only adapts request parameters, hands them to one of two injected services and wraps the return
 * value in a success Result. The two status lists come straight from enums, with no service call.
 * Only getReport catches its own exceptions and returns a RestResultDto; the other handlers let
 * failures escape to Spring's exception handling.
 */
package com.valdanix.ai.alcs.controller;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.alcs.constant.AlarmStatusEnum;
import com.valdanix.ai.alcs.constant.ApprovalStatusEnum;
import com.valdanix.ai.alcs.dto.AlarmQueryDto;
import com.valdanix.ai.alcs.dto.AlarmReportFilterDto;
import com.valdanix.ai.alcs.service.IAlarmRecordService;
import com.valdanix.ai.alcs.service.IAlarmSignService;
import com.valdanix.ai.commons.dto.RestResultDto;
import com.valdanix.ai.commons.dto.Result;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "报警中心")
@RestController
@RequestMapping(value = "cloud/ai/alarm")
public class AlarmRecordController {

    private static final Logger log
            = LoggerFactory.getLogger(AlarmRecordController.class);
    
    /**
     * Used only for the alarm type lookup; every other endpoint goes through alarmRecordService.
     */
    @Autowired
    private IAlarmSignService alarmSignService;
    
    @Autowired
    private IAlarmRecordService alarmRecordService;


    @GetMapping(value = "getAlarmStatus")
    @ApiOperation(value = "获取报警状态列表")
    public Result<?> getAlarmStatus() {
        return Result.newSuccess(AlarmStatusEnum.getSet());
    }


    @GetMapping(value = "getApprovalStatus")
    @ApiOperation(value = "获取核准状态列表")
    public Result<?> getApprovalStatus() {
        return Result.newSuccess(ApprovalStatusEnum.getSet());
    }

    @GetMapping(value = "getAlarmTypes")
    @ApiOperation(value = "获取报警类型列表")
    public Result<?> getAlarmTypes(@ApiParam(value = "租户id", required = true) @RequestParam String tenantId) {
        return Result.newSuccess(alarmSignService.getAlarmTypes(tenantId));
    }

    
    /**
     * 获取正在报警的通道
     */
    @GetMapping(value = "findAlarmChannels")
    @ApiOperation(value = "获取正在报警的列表")
    public Result<?> findAlarmChannels(@ApiParam(value = "租户id") @RequestParam(required = false) String tenantId,
                                       @ApiParam(value = "开始时间戳", required = true) @RequestParam Long startTime,
                                       @ApiParam(value = "通道id") @RequestParam(required = false) String channelId) {
        // tenantId and channelId are optional and reach the service as null when absent; startTime
        // is required, so Spring rejects a request without it before this method runs.
        return Result.newSuccess(alarmRecordService.getAlarmChannels(tenantId, startTime, channelId));
    }


    @GetMapping(value = "findLastestAlarm")
    @ApiOperation(value = "获取指定通道上一次报警的信息")
    public Result<?> findLastestAlarm(@ApiParam(value = "通道id") @RequestParam String channelId) {
        return Result.newSuccess(alarmRecordService.findLastestAlarm(channelId));
    }
    
    @GetMapping(value = "findAlarmByCreateTime")
    @ApiOperation(value = "根据创建时间获取报警通道")
    public Result<?> findAlarmByCreateTime(@ApiParam(value = "租户id", required = true) @RequestParam String tenantId,
                                           @ApiParam(value = "开始时间戳", required = true) @RequestParam Long startTime,
                                           @ApiParam(value = "结束时间戳", required = true) @RequestParam String endTime) {
        // endTime is bound as a String, not a Long like startTime, and is passed to the service
        // unconverted.
        return Result.newSuccess(alarmRecordService.findAlarmByCreateTime(tenantId, startTime, endTime));
    }

    /**
     * 核准
     */
    @GetMapping(value = "approve")
    @ApiOperation(value = "核准")
    public Result<?> approve (@ApiParam(value = "报警id", required = true) @RequestParam String alarmId,
                              @ApiParam(value = "备注", required = false) @RequestParam(required = false) String remarks,
                              @ApiParam(value = "是否重复", required = true) @RequestParam boolean isRepeat,
                              @ApiParam(value = "是否误报", required = true) @RequestParam boolean isWrong) {
        // The service takes the two flags before the remarks, so the argument order differs from
        // this method's parameters. remarks is null when not sent, and the primitive booleans make
        // both flags mandatory.
        alarmRecordService.approve(alarmId, isRepeat, isWrong, remarks);
        return Result.newSuccess();
    }
    
    /**
     * 查询报警
     */
    @PostMapping(value = "find")
    @ApiOperation(value = "查询报警")
    public Result<?> find(@RequestBody @Valid AlarmQueryDto alarmQueryDto) {
        // @Valid runs bean validation on the body first; a failing body throws before the service
        // is called.
        return Result.newSuccess(alarmRecordService.find(alarmQueryDto));
    }
    
    /**
     * 查询报警详情
     */
    @GetMapping(value = "findById")
    @ApiOperation(value = "查询报警详情")
    public Result<?> findById(@ApiParam(value = "报警id", required = true) @RequestParam String id) {
        return Result.newSuccess(alarmRecordService.findById(id));
    }

    /**
     * 查询报警详情(带图片)
     */
    @GetMapping(value = "findByIdWithPics")
    @ApiOperation(value = "查询报警详情(带图片)")
    public Result<?> findByIdWithPics(@ApiParam(value = "报警id", required = true) @RequestParam String id) {
        return Result.newSuccess(alarmRecordService.findByIdWithPics(id));
    }


    /**
     * 报警统计
     * @param parameters 参数
     */
    @PostMapping("getReport")
    @ApiOperation("报表")
    public RestResultDto<?> getReport(
            @RequestParam @ApiParam(value = "参数 tenantId startTime endTime"
                    , example = "{\"tenantId\":\"58ce9e09148a49a5b9d8fb7152cf38bf\",\"startTime\":1586936832000,\"endTime\":1587109632000}", required = true) String parameters) {
        try {
            // parameters is a JSON string, for example with startTime 1586936832000 and endTime
            // 1587109632000 in epoch milliseconds, parsed by fastjson into the filter. Malformed
            // JSON throws here and is caught below.
            AlarmReportFilterDto filter = JSON.parseObject(parameters, AlarmReportFilterDto.class);
            return RestResultDto.newSuccess(alarmRecordService.getAlarmReport(filter), "success");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // The error is logged with its stack trace first, and the exception message then fills
            // both arguments of the failure result.
            return RestResultDto.newFalid(e.getMessage(), e.getMessage());
        }
    }
    
}
