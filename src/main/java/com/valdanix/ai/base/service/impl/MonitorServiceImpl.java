/*
 * Read-only access to monitor records kept in MongoDB. Paged queries go through MonitorRepository,
 * single lookups by id go through BaseMonitorRepository, and each stored document is copied
 * property by property into a MonitorDto.
 */
package com.valdanix.ai.base.service.impl;

import com.google.common.collect.Lists;
import com.valdanix.ai.base.dao.mongo.BaseMonitorRepository;
import com.valdanix.ai.base.dao.mongo.impl.MonitorRepository;
import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.ai.base.service.IMonitorService;
import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
public class MonitorServiceImpl implements IMonitorService {

    private static final Logger log = LoggerFactory.getLogger(MonitorServiceImpl.class);
    @Autowired
    private MonitorRepository monitorRepository;
    @Autowired
    private BaseMonitorRepository monitorBaseRepository;

    @Override
    public QueryResult find(QueryCondition queryCondition) {
        // The total comes from the page, so it counts every match, not just the DTOs built here.
        Page<Monitor> page = monitorRepository.findPage(queryCondition);
        long count = page.getTotalElements();
        List<MonitorDto> list = Lists.newArrayList();
        for (Monitor data : page.getContent()) {
            MonitorDto dto = new MonitorDto();
            BeanUtils.copyProperties(data, dto);
            list.add(dto);
        }
        return new QueryResult(list, count);
    }

    @Override
    public MonitorDto findById(String id) {
        // An unknown id returns null instead of throwing, so callers must check for it.
        Monitor monitor = monitorBaseRepository.findById(id).orElse(null);
        if (monitor == null) {
            return null;
        }
        MonitorDto dto = new MonitorDto();
        BeanUtils.copyProperties(monitor, dto);
        return dto;
    }
}
