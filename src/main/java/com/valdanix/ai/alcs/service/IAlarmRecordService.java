/*
 * Queries, approval, statistics and expiry over alarm records; the shown implementation returns
 * DTOs in which an unset alarm or approval status is filled with its initial code. Record lists
 * come back newest first by createTime.
 */
package com.valdanix.ai.alcs.service;

import com.valdanix.ai.alcs.dto.AlarmDetailDto;
import com.valdanix.ai.alcs.dto.AlarmQueryDto;
import com.valdanix.ai.alcs.dto.AlarmReportFilterDto;
import com.valdanix.ai.alcs.dto.AlarmReportResultDto;
import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.dto.ReportCommonDataDto;

import java.util.List;

/**
 * 报警记录服务; 报警即 base 保存的 Monitor 记录
 */
public interface IAlarmRecordService {

    /**
     * 正在报警的通道: startTime 之后仍在报警的记录, 每个通道取最新一条
     */
    List<MonitorDto> getAlarmChannels(String tenantId, Long startTime, String channelId);

    /**
     * 通道最新一次报警, 没有时为 null
     */
    MonitorDto findLastestAlarm(String channelId);

    /**
     * 按创建时间查询报警
     */
    List<MonitorDto> findAlarmByCreateTime(String tenantId, Long startTime, String endTime);

    /**
     * 核准
     */
    void approve(String alarmId, boolean isRepeat, boolean isWrong, String remarks);

    /**
     * 分页查询报警
     */
    QueryResult<MonitorDto> find(AlarmQueryDto alarmQueryDto);

    /**
     * Plain lookup without pictures; the shown implementation returns null for an unknown id.
     */
    MonitorDto findById(String id);

    /**
     * 报警详情, 带图片及其标签
     */
    AlarmDetailDto findByIdWithPics(String id);

    /**
     * 按报警类型统计租户时间段内的报警数
     */
    ReportCommonDataDto<AlarmReportResultDto> getAlarmReport(AlarmReportFilterDto filter);

    /**
     * 结束超过设定时长仍在报警的记录
     */
    void endAlarm();
}
