/*
 * Wraps the Monitor Mongo repository: a QueryCondition becomes a Mongo Query through
 * MongoQueryUtil and runs paged or unpaged. findOne hides records flagged as deleted by returning
 * null, the same result as an unknown id.
 */
package com.valdanix.ai.base.dao.mongo.impl;

import com.valdanix.ai.base.dao.mongo.BaseMonitorRepository;
import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.ai.common.util.MongoQueryUtil;
import com.valdanix.ai.commons.dto.QueryCondition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class MonitorRepository {

    @Autowired
    private BaseMonitorRepository monitorRepository;

    public Page<Monitor> findPage(QueryCondition queryCondition) {
        Query query = MongoQueryUtil.getQuery(queryCondition);
        // If either the page index or the page size is missing, no paging is applied and the
        // unpaged find runs.
        if (queryCondition.getPageIndex() == null || queryCondition.getPageSize() == null) {
            return monitorRepository.find(query);
        }
        // MongoQueryUtil checks the page values first; PageRequest is zero-based, so index 0 with
        // size 20 asks for the first 20 matches.
        MongoQueryUtil.checkPageParam(queryCondition.getPageIndex(), queryCondition.getPageSize());
        return monitorRepository.find(query, PageRequest.of(queryCondition.getPageIndex(), queryCondition.getPageSize()));
    }

    public Page<Monitor> find(QueryCondition queryCondition) {
        Query query = MongoQueryUtil.getQuery(queryCondition);
        return monitorRepository.find(query);
    }

    public Monitor findOne(String id) {
        Monitor monitor = monitorRepository.findById(id).orElse(null);
        if (monitor == null) {
            return null;
        }
        if (monitor.isDeleted()) {
            return null;
        }

        return monitor;
    }
}
