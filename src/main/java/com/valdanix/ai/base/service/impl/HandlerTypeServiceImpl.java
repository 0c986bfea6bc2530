/*
 * Stores handler types with their algorithm list serialized as a JSON array in one column. Reads
 * parse that JSON and replace each parsed entry with the entry held in AlgorithmCache, so callers
 * get the cached algorithm data rather than what was stored. Writes serialize the DTO's list back
 * into the column.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.base.cache.AlgorithmCache;
import com.valdanix.ai.base.dao.sql.IHandlerTypeRepository;
import com.valdanix.ai.base.dao.sql.impl.JdbcRepository;
import com.valdanix.ai.base.model.sql.HandlerType;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.commons.dto.AlgorithmDto;
import com.valdanix.ai.commons.dto.HandlerTypeDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.exception.VortexException;

import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandlerTypeServiceImpl {
    @Autowired
    private IHandlerTypeRepository repository;
    @Autowired
    private JdbcRepository jdbcRepository;

    @Autowired
    private AlgorithmCache algorithmCache;

    /**
     * Each page item gets its algorithm list parsed and resolved through the cache; a null or
     * empty page is returned untouched.
     */
    public QueryResult<HandlerTypeDto> find(QueryCondition queryCondition) {
        QueryResult<HandlerTypeDto> qr = jdbcRepository.findPage("handler_type", queryCondition, HandlerTypeDto.class);
        if (qr == null || CollectionUtils.isEmpty(qr.getItems())) {
            return qr;
        }
        for (HandlerTypeDto item : qr.getItems()) {
            setAlgorithm(item);
        }
        return qr;
    }

    /**
     * Leaves the list unset when the JSON is blank. Only the id of each stored entry is used:
     * position i is overwritten with the cached algorithm for that id, keeping the order. For
     * example, stored [{id:a},{id:b}] becomes [cache(a), cache(b)].
     */
    private void setAlgorithm(HandlerTypeDto item) {
        if(StringUtils.isBlank(item.getAlgorithmListJson())){
            return;
        }
        item.setAlgorithmList(JSON.parseArray(item.getAlgorithmListJson(), AlgorithmDto.class));
        if(CollectionUtils.isEmpty(item.getAlgorithmList())){
            return;
        }
        for(int i = 0; i < item.getAlgorithmList().size(); i++){
            AlgorithmDto algInDb = algorithmCache.getById(item.getAlgorithmList().get(i).getId());
            item.getAlgorithmList().set(i, algInDb);
        }
    }

    /**
     * Always inserts, keeping a non-blank DTO id. The list is serialized as given, while save
     * stores null for an empty list.
     */
    public void add(HandlerTypeDto dto) {
        HandlerType model = new HandlerType();
        model.setId(dto.getId());
        if (StringUtils.isBlank(model.getId())) {
            model.setId(UUID.randomUUID().toString());
        }
        model.setCreateTime(System.currentTimeMillis());

        model.setCode(dto.getCode());
        model.setName(dto.getName());
        model.setAlgorithmListJson(JSON.toJSONString(dto.getAlgorithmList()));

        repository.save(model);
    }

    /**
     * A blank id inserts with a new UUID. Otherwise the stored row is loaded, stamped with an
     * update time, and its code, name and algorithm JSON are overwritten.
     */
    public void save(HandlerTypeDto dto) {
        HandlerType model = null;
        if (StringUtils.isBlank(dto.getId())) {
            model = new HandlerType();
            model.setId(UUID.randomUUID().toString());
            model.setCreateTime(System.currentTimeMillis());
        } else {
            model = repository.findById(dto.getId()).orElse(null);
            if (model == null) {
                throw new VortexException("记录不存在");
            }
            model.setUpdateTime(System.currentTimeMillis());
        }
        model.setCode(dto.getCode());
        model.setName(dto.getName());
        // An empty or null list is stored as null, which setAlgorithm reads back as no list at
        // all.
        if(CollectionUtils.isEmpty(dto.getAlgorithmList())){
            model.setAlgorithmListJson(null);
        }else{
            model.setAlgorithmListJson(JSON.toJSONString(dto.getAlgorithmList()));
        }
        repository.save(model);
    }

    /**
     * Returns null for an unknown id; otherwise the DTO gets its algorithm list resolved through
     * the cache.
     */
    public HandlerTypeDto findById(String id) throws Exception {
        HandlerType model = repository.findById(id).orElse(null);
        if (model == null) {
            return null;
        }
        HandlerTypeDto dto = BeanUtil.copy(model, HandlerTypeDto.class);

        setAlgorithm(dto);
        return dto;
    }
}
