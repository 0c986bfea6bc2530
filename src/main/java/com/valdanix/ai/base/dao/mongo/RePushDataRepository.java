/*
 * Mongo repository for RepushData documents with String ids, adding no methods of its own.
 */
package com.valdanix.ai.base.dao.mongo;

import com.valdanix.ai.base.model.mongo.RepushData;
import com.valdanix.util.mongo.BaseMongoRepository;

public interface RePushDataRepository extends BaseMongoRepository<RepushData, String> {
}
