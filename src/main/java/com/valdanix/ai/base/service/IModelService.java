/*
 * Declares model maintenance: saving a ModelDetailDto, deleting by a list of ids, paged querying
 * by QueryCondition, lookup by id, and key/value lists of types and of the models of one type.
 */
package com.valdanix.ai.base.service;

import com.valdanix.ai.commons.dto.KeyValDto;
import com.valdanix.ai.commons.dto.ModelDetailDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;

import java.util.List;
import java.util.Set;

/**
 * 模型接口类
 */
public interface IModelService {

    void save(ModelDetailDto dto);

    void delete(List<String> idList);

    QueryResult find(QueryCondition qc);

    Set<KeyValDto> getTypeList();

    ModelDetailDto findById(String id);

    Set<KeyValDto> getModelList(String type);
}
