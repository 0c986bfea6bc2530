/*
 * Runs a paged monitor query against the MongoDB repository and returns only the current page's
 * records as DTOs, dropping page totals and other paging data.
 */
package com.valdanix.ai.base.api.service.impl;

import com.valdanix.ai.base.api.service.IMonitorApiService;
import com.valdanix.ai.base.dao.mongo.impl.MonitorRepository;
import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.QueryCondition;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;

@Service
public class MonitorApiServiceImpl implements IMonitorApiService {
    @Autowired
    private MonitorRepository monitorRepository;

    @Override
    public List<MonitorDto> find(QueryCondition queryCondition) throws Exception {
        // The query condition is passed as is; the repository takes page number, size and filters
        // from it.
        Page<Monitor> page = monitorRepository.findPage(queryCondition);
        // Callers get null, not an empty list, both when no page comes back and when the page has
        // no rows, so they must check for null.
        if (page == null || CollectionUtils.isEmpty(page.getContent())) {
            return null;
        }
        return BeanUtil.copy(page.getContent(), MonitorDto.class);
    }
}
