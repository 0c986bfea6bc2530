/*
 * Declares read access to monitor records: a paged query by QueryCondition and a single lookup by
 * id.
 */
package com.valdanix.ai.base.service;

import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;

/**
 * 监控规管
 */
public interface IMonitorService {

    QueryResult find(QueryCondition qc);

    MonitorDto findById(String id);
}
