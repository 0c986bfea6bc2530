/*
 * Mongo repository for Monitor documents keyed by String ids, adding no methods.
 */
package com.valdanix.ai.base.dao.mongo;

import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.util.mongo.BaseMongoRepository;

public interface BaseMonitorRepository extends BaseMongoRepository<Monitor, String> {

}
