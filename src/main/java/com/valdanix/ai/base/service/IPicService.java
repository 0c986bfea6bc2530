/*
 * Declares operations on stored pictures: paged search and Excel export of alarms, a status update
 * for feedback, registering an uploaded file by id, name and size, and reading, confirming and
 * submitting the classification and tags attached to a picture id.
 */
package com.valdanix.ai.base.service;

import com.valdanix.ai.commons.dto.ExportDto;
import com.valdanix.ai.commons.dto.KeyValDto;
import com.valdanix.ai.commons.dto.PicTagsDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.dto.TagDto;

import java.util.List;
import java.util.Set;

/**
 * 监控服务类
 */
public interface IPicService {

    QueryResult find(QueryCondition qc);

    /**
     * 导出告警excel
     * @param qc
     * @return
     */
    ExportDto export(QueryCondition qc);

    Set<KeyValDto> getTypeList();

    void feedBack(String id, int status);

    String findLastest(String type);

    void upload(String fileId,String name,Long byteSize);

    List<TagDto> findTags(String picId);

    void confirmClassification(String picId, String type);

    void submitTags(PicTagsDto picTagsDto);
}
