/*
 * Keeps violation definitions, storing each one's file id list as a JSON string in fileIdsJson.
 * The two translate methods convert this to and from a list. save rejects a code already used by
 * another violation. delete refuses the whole batch if any id appears in the set from the division
 * service. findByChannelId narrows the enabled violations to those the division service links to
 * the channel.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valdanix.ai.base.dao.sql.IViolationRepository;
import com.valdanix.ai.base.dao.sql.impl.JdbcRepository;
import com.valdanix.ai.base.model.sql.Violation;
import com.valdanix.ai.base.service.IDivisionService;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.dto.ViolationDto;
import com.valdanix.ai.commons.exception.VortexException;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ViolationServiceImpl {

    @Autowired
    private IViolationRepository repository;

    @Autowired
    private JdbcRepository jdbcRepository;

    @Autowired
    private IDivisionService divisionService;

    /**
     * Rows are mapped straight into DTOs, so the file id list has to be parsed from the JSON
     * column for each item.
     */
    public QueryResult<ViolationDto> find(QueryCondition queryCondition) {
        QueryResult<ViolationDto> qr = jdbcRepository.findPage("violation", queryCondition, ViolationDto.class);
        qr.getItems().stream().forEach(p -> {
            p.setFileIds(JSON.parseArray(p.getFileIdsJson(), String.class));
        });

        return qr;

    }

    /**
     * Every id is checked before any is deleted, so if one is in use nothing is deleted and the
     * message lists all in-use ids.
     */
    public void delete(List<String> idList) throws Exception {

        Set<String> violationSet = divisionService.getAllViolation();

        Set<String> errIdSet = Sets.newHashSet();
        for (String id : idList) {
            if (!violationSet.contains(id)) {
                continue;
            }
            errIdSet.add(id);
        }

        if (CollectionUtils.isNotEmpty(errIdSet)) {
            throw new VortexException("删除失败. 以下违规正被使用: " + JSON.toJSONString(errIdSet));
        }


        for (String id : idList) {
            repository.deleteById(id);
        }

    }

    /**
     * The NEQ id filter lets an update keep its own code. For example, updating A with code X
     * passes when only A holds X.
     */
    public void save(ViolationDto dto) throws Exception {
        QueryCondition queryCondition = new QueryCondition();
        queryCondition.getFilterPropertyMap().add(new Condition("code", "EQ", dto.getCode()));
        if (StringUtils.isNotBlank(dto.getId())) {
            queryCondition.getFilterPropertyMap().add(new Condition("id", "NEQ", dto.getId()));
        }

        QueryResult<ViolationDto> qr = jdbcRepository.findPage("violation", queryCondition, ViolationDto.class);
        if (qr != null && CollectionUtils.isNotEmpty(qr.getItems())) {
            throw new VortexException("编码已存在: " + dto.getCode());
        }

        // The model is a full copy of the DTO, so on update the create time saved is whatever the
        // DTO carries, not the stored value.
        Violation model = translate(dto);
        if (StringUtils.isNotBlank(dto.getId())) {
            model.setUpdateTime(System.currentTimeMillis());
        } else {
            model.setCreateTime(System.currentTimeMillis());
        }

        repository.save(model);
    }


    public ViolationDto findById(String id) throws Exception {
        Violation model = repository.findById(id).orElse(null);
        return model == null ? null : translate(model);
    }

    private Violation translate(ViolationDto dto) throws Exception {
        Violation model = BeanUtil.copy(dto, Violation.class);
        // A null file id list is stored as an empty JSON array.
        model.setFileIdsJson(JSON.toJSONString(dto.getFileIds() != null ? dto.getFileIds() : Collections.emptyList()));
        return model;
    }

    private ViolationDto translate(Violation model) throws Exception {
        ViolationDto dto = BeanUtil.copy(model, ViolationDto.class);
        dto.setFileIds(JSON.parseArray(model.getFileIdsJson(), String.class));
        return dto;
    }

    private List<ViolationDto> translateAll(List<Violation> modelList) throws Exception {
        List<ViolationDto> dtoList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(modelList)) {
            for (Violation model : modelList) {
                dtoList.add(translate(model));
            }
        }

        return dtoList;
    }

    /**
     * Uses the same enabled-only query as findEnabled, so disabled violations are not returned.
     */
    public List<ViolationDto> findAll() throws Exception {
        List<Violation> modelList = repository.findByIsEnabled(true);
        return translateAll(modelList);
    }

    public List<ViolationDto> findEnabled() throws Exception {
        List<Violation> modelList = repository.findByIsEnabled(true);
        return translateAll(modelList);
    }

    /**
     * Only enabled violations whose id is in the channel's set are returned.
     */
    public List<ViolationDto> findByChannelId(String channelId) throws Exception {

        Set<String> violationSet = divisionService.getViolationByChannelId(channelId);

        return findEnabled().stream().filter(p -> violationSet.contains(p.getId())).collect(Collectors.toList());
    }
}
