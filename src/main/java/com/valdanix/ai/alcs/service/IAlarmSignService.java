package com.valdanix.ai.alcs.service;

import com.valdanix.ai.commons.dto.KeyValDto;

import java.util.Set;

/**
 * 租户的报警类型(报警中出现的标签)
 */
public interface IAlarmSignService {

    /**
     * 租户的报警类型, key 为标签id, val 为名称
     */
    Set<KeyValDto> getAlarmTypes(String tenantId);

    /**
     * 重新统计所有租户的报警类型
     */
    void syncTenantSign();
}
