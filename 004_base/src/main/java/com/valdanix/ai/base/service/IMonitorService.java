package com.valdanix.ai.base.service;

import com.valdanix.ai.base.dto.MonitorDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;

/**
 * 监控任务接口
 */
public interface IMonitorService {

	/**
	 * Paging and filters come from the condition; the result holds rows plus totals.
	 */
	QueryResult find(QueryCondition queryCondition);

	MonitorDto findById(String monitorId);

}
