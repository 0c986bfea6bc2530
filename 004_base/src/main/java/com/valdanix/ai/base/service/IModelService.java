package com.valdanix.ai.base.service;

import com.valdanix.ai.base.dto.ModelDetailDto;
import com.valdanix.ai.commons.dto.KeyValDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;

import java.util.List;
import java.util.Set;

/** 
 * 模型管理接口
 */
public interface IModelService {

	void save(ModelDetailDto dto);

	/**
	 * Takes a list of model ids so several models can be removed in one call.
	 */
	void delete(List<String> list);

	QueryResult find(QueryCondition queryCondition);

	/**
	 * Returned as a set, so repeated type entries collapse to one.
	 */
	Set<KeyValDto> getTypeList();

	ModelDetailDto findById(String modelId);

	/**
	 * The model list is narrowed to the given type.
	 */
	Set<KeyValDto> getModelList(String type);

}
