package com.valdanix.ai.base.service;

import com.valdanix.ai.base.dto.ExportDto;
import com.valdanix.ai.base.dto.PicTagsDto;
import com.valdanix.ai.base.dto.TagDto;
import com.valdanix.ai.commons.dto.KeyValDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;

import java.util.List;
import java.util.Set;

/**
 * 抓拍图片接口
 */
public interface IPicService {

	QueryResult find(QueryCondition queryCondition);

	ExportDto export(QueryCondition queryCondition);

	Set<KeyValDto> getTypeList();

	/**
	 * Feedback on a picture is recorded as an integer status code.
	 */
	void feedBack(String picId, int status);

	/**
	 * Takes a monitor id and returns a single string for its latest picture.
	 */
	String findLastest(String monitorId);

	/**
	 * The capture time is passed in as a boxed Long, so callers may pass null.
	 */
	void upload(String monitorId, String calcType, Long now);

	List<TagDto> findTags(String picId);

	/**
	 * Sets the class of one label, identified by its label id.
	 */
	void confirmClassification(String labelId, String classType);

	void submitTags(PicTagsDto dto);

}
