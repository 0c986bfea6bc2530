/*
 * Declares the Mongo repository for HandlerRePublishData documents with String ids, adding nothing
 * to BaseMongoRepository.
 */
package com.valdanix.ai.mts.dao.mongo;

import com.valdanix.ai.mts.model.mongo.HandlerRePublishData;
import com.valdanix.util.mongo.BaseMongoRepository;

public interface HandlerRePublishDataRepository extends BaseMongoRepository<HandlerRePublishData, String> {


}
