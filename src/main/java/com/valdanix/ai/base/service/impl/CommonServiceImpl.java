/*
 * Builds the list of tenants that have video with two remote calls: the first fetches their ids,
 * the second asks for their names, and each id/name pair is returned as a KeyValDto.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.base.config.AddressConfig;
import com.valdanix.ai.base.service.ICommonService;
import com.valdanix.ai.commons.dto.KeyValDto;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonServiceImpl implements ICommonService {
    private static final Logger log = LoggerFactory.getLogger(CommonServiceImpl.class);

    @Autowired
    private AddressConfig addressConfig;

    @Override
    public List<KeyValDto> getTenantList() throws UnsupportedEncodingException {
        List<KeyValDto> keyValDtos = Lists.newArrayList();
        JSONObject result = RestTemplateUtils.get(addressConfig.getLoadVedioTenantIds());
        // Any result code other than 0 counts as failure, and its err text becomes the exception
        // message.
        if (result.getInteger("result") != 0) {
            throw new VortexException(result.getString("err"));
        }
        JSONArray ja = result.getJSONArray("data");
        // With no ids the name lookup is skipped and an empty list is returned.
        if (ja.size() == 0) {
            return keyValDtos;
        }
        List<String> idList = Lists.newLinkedList();
        for (int i = 0; i < ja.size(); i++) {
            idList.add(ja.getString(i));
        }
        log.info(idList.toString());
        Map<String, Object> idMap = Maps.newHashMap();
        idMap.put("idList", idList);
        // The ids are sent as JSON such as {"idList":["a","b"]}, URL-encoded as UTF-8 and placed
        // into the configured name-lookup address by String.format.
        String url = String.format(addressConfig.getGetTenantNameById(), URLEncoder.encode(JSON.toJSONString(idMap), "UTF-8"));
        log.info("call:" + url);
        result = RestTemplateUtils.get(url);
        if (result.getInteger("result") != 0) {
            throw new VortexException(result.getString("err"));
        }
        JSONObject datas = result.getJSONObject("data");
        // The data object maps tenant id to name, and each value is turned into text with
        // toString.
        for (Map.Entry<String, Object> entry : datas.entrySet()) {
            keyValDtos.add(new KeyValDto(entry.getKey(), entry.getValue().toString()));
        }
        return keyValDtos;
    }
}
