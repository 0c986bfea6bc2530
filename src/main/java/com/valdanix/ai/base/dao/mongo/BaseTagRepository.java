/*
 * Mongo repository for Tag documents keyed by String ids.
 */
package com.valdanix.ai.base.dao.mongo;

import com.valdanix.ai.base.model.mongo.Tag;
import com.valdanix.util.mongo.BaseMongoRepository;

import java.util.List;

public interface BaseTagRepository extends BaseMongoRepository<Tag, String> {

    /**
     * Query method that matches Tag documents on their picId field.
     */
    List<Tag> findByPicId(String picId);

}
