/*
 * Runs Pic queries. findPage builds a Mongo Query from a QueryCondition through MongoQueryUtil and
 * pages it only when both page index and size are given, while findByMonitorId lists one monitor's
 * pictures.
 */
package com.valdanix.ai.base.dao.mongo.impl;

import com.valdanix.ai.base.dao.mongo.BasePicRepository;
import com.valdanix.ai.base.model.mongo.Pic;
import com.valdanix.ai.common.util.MongoQueryUtil;
import com.valdanix.ai.commons.dto.QueryCondition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class PicRepository {

    @Autowired
    private BasePicRepository picRepository;

    public Page<Pic> findPage(QueryCondition queryCondition) {
        Query query = MongoQueryUtil.getQuery(queryCondition);
        // If either page value is missing, the query runs unpaged through find.
        if (queryCondition.getPageIndex() == null || queryCondition.getPageSize() == null) {
            return picRepository.find(query);
        }
        MongoQueryUtil.checkPageParam(queryCondition.getPageIndex(), queryCondition.getPageSize());
        return picRepository.find(query, PageRequest.of(queryCondition.getPageIndex(), queryCondition.getPageSize()));
    }

    public Page<Pic> findByMonitorId(String id) {
        Query query = new Query();
        // Both criteria must hold, so only pictures of this monitor whose isDeleted field is false
        // match; a document that lacks isDeleted does not match.
        query.addCriteria(Criteria.where("monitorId").is(id));
        query.addCriteria(Criteria.where("isDeleted").is(false));
        return picRepository.find(query);
    }
}
