/*
 * Repository for HandlerType rows keyed by String ids, with no extra queries.
 */
package com.valdanix.ai.base.dao.sql;

import com.valdanix.ai.base.model.sql.HandlerType;

public interface IHandlerTypeRepository extends BaseRepository<HandlerType, String> {

}
