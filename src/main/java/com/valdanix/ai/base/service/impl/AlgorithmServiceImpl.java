/*
 * Manages algorithm records held through IAlgorithmRepository, with paged queries run by
 * JdbcRepository against the algorithm table. Deletion is guarded by HandlerTypeCache: an id
 * listed by any cached handler type blocks the whole batch. save creates or updates depending on
 * whether the DTO carries an id, and the find methods copy entities into AlgorithmDto.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import com.valdanix.ai.base.cache.HandlerTypeCache;
import com.valdanix.ai.base.dao.sql.IAlgorithmRepository;
import com.valdanix.ai.base.dao.sql.impl.JdbcRepository;
import com.valdanix.ai.base.model.sql.Algorithm;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.commons.dto.AlgorithmDto;
import com.valdanix.ai.commons.dto.HandlerTypeDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.exception.VortexException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 算法服务类
 */
@Service
public class AlgorithmServiceImpl {
    @Autowired
    private JdbcRepository jdbcRepository;

    @Autowired
    private IAlgorithmRepository repository;

    @Autowired
    private HandlerTypeCache handlerTypeCache;


    public QueryResult<AlgorithmDto> find(QueryCondition queryCondition) {
        return jdbcRepository.findPage("algorithm", queryCondition, AlgorithmDto.class);
    }

    /**
     * Every id is checked before any delete, so a batch holding one in-use id deletes nothing; the
     * exception message lists the in-use ids as a JSON array.
     */
    public void delete(List<String> idList) {
        // 查询所有处理器用的算法
        Set<String> algorithmSet = getAllAlgorithm();
        // 查询是否有正在使用的
        Set<String> errIdSet = Sets.newHashSet();
        for (String id : idList) {
            if (!algorithmSet.contains(id)) {
                continue;
            }
            errIdSet.add(id);
        }
        if (CollectionUtils.isNotEmpty(errIdSet)) {
            throw new VortexException("删除失败. 以下算法正被使用: " + JSON.toJSONString(errIdSet));
        }
        // Reached only when none of the requested ids is in use; ids are deleted one call at a
        // time.
        for (String id : idList) {
            repository.deleteById(id);
        }
    }

    /**
     * Collects the ids of every algorithm attached to any cached handler type; types with a null
     * or empty algorithm list add nothing.
     */
    private Set<String> getAllAlgorithm() {
        Set<String> set = Sets.newHashSet();
        Collection<HandlerTypeDto> col = handlerTypeCache.getAll();
        Iterator<HandlerTypeDto> iterator = col.iterator();
        while (iterator.hasNext()) {
            HandlerTypeDto handlerTypeDto = iterator.next();
            List<AlgorithmDto> algorithmList = handlerTypeDto.getAlgorithmList();
            if (CollectionUtils.isEmpty(algorithmList)) {
                continue;
            }
            for (AlgorithmDto algorithmDto : algorithmList) {
                set.add(algorithmDto.getId());
            }
        }
        return set;
    }

    /**
     * A non-blank id means update: the stored entity is loaded and only updateTime is stamped,
     * leaving createTime as it was; a blank or null id builds a new entity with createTime. Code,
     * name and description are overwritten in both cases.
     */
    public void save(AlgorithmDto dto) {
        Algorithm model = null;
        if (StringUtils.isNotBlank(dto.getId())) {
            model = repository.findById(dto.getId()).orElse(null);
            if (model == null) {
                throw new VortexException("记录不存在");
            }
            model.setUpdateTime(System.currentTimeMillis());
        } else {
            model = new Algorithm();
            model.setCreateTime(System.currentTimeMillis());
        }

        model.setCode(dto.getCode());
        model.setName(dto.getName());
        model.setDescription(dto.getDescription());
        // saveAndFlush pushes the write to the database at once rather than at transaction end.
        repository.saveAndFlush(model);
    }

    public AlgorithmDto findById(String id) throws Exception {
        // A missing id gives a null entity, which goes to BeanUtil.copy as is.
        Algorithm model = repository.findById(id).orElse(null);
        return BeanUtil.copy(model, AlgorithmDto.class);
    }

    public List<AlgorithmDto> findAll() throws Exception {
        List<Algorithm> modelList = repository.findAll();
        return BeanUtil.copy(modelList, AlgorithmDto.class);
    }
}
