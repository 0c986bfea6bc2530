/*
 * Refreshes the tenant cache from a remote service. syncTenant fetches the full tenant list from
 * the configured address, maps each entry's tenantId and tenantName into a TenantDto, and hands
 * the whole list to TenantCache.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.valdanix.ai.base.cache.TenantCache;
import com.valdanix.ai.base.config.AddressConfig;
import com.valdanix.ai.base.service.IAiTenantService;
import com.valdanix.ai.commons.dto.TenantDto;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ai站点
 */
@Service
public class AiTenantServiceImpl implements IAiTenantService {

    @Autowired
    private TenantCache tenantCache;

    @Autowired
    private AddressConfig addressConfig;

    @Override
    public void syncTenant() {
        // The response is expected to hold a data array of objects carrying tenantId and
        // tenantName; no result code is read here.
        JSONObject result = RestTemplateUtils.get(addressConfig.getGetAllTenant());
        JSONArray ja = result.getJSONArray("data");
        List<TenantDto> dtoList = Lists.newArrayList();
        for (int i = 0; i < ja.size(); i++) {
            JSONObject data = ja.getJSONObject(i);
            TenantDto dto = new TenantDto();
            dto.setId(data.getString("tenantId"));
            dto.setName(data.getString("tenantName"));
            dtoList.add(dto);
        }
        // All tenants of one response go to the cache in a single save call, so an empty data
        // array passes an empty list.
        tenantCache.save(dtoList);
    }
}
