/*
 * Repository for Algorithm rows keyed by String ids, adding no queries.
 */
package com.valdanix.ai.base.dao.sql;

import com.valdanix.ai.base.model.sql.Algorithm;

public interface IAlgorithmRepository extends BaseRepository<Algorithm, String> {

}
