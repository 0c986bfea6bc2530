package com.valdanix.ai.base.service;

import com.valdanix.ai.base.dto.MonitorDto;
import com.valdanix.ai.base.dto.TagDto;

import java.util.List;

/**
 * 告警接口
 */
public interface IAlarmProcessService {

	/**
	 * Both alarm methods take the detected tags with the monitor, so the alarm carries the labels
	 * that triggered it.
	 */
	void processAlarm(MonitorDto dto, int algoType, int status, List<TagDto> tagResults);

	void processLowConfidence(MonitorDto dto, int status, int confidence, List<TagDto> tagResults);

	void uploadMonitor(MonitorDto dto);

	void uploadLowConfidence(MonitorDto dto);

}
