/*
 * Mongo repository for Pic documents keyed by String ids, with no extra queries.
 */
package com.valdanix.ai.base.dao.mongo;

import com.valdanix.ai.base.model.mongo.Pic;
import com.valdanix.util.mongo.BaseMongoRepository;

public interface BasePicRepository extends BaseMongoRepository<Pic, String> {

}
