/*
 * Returns the monitors matching a query condition; the lookup may throw checked exceptions.
 */
package com.valdanix.ai.base.api.service;

import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.QueryCondition;

import java.util.List;

public interface IMonitorApiService {
    List<MonitorDto> find(QueryCondition condition) throws Exception;
}
