/*
 * Repository for Model rows, with a lookup by model code and match counts by model code or by
 * model name.
 */
package com.valdanix.ai.base.dao.sql;

import com.valdanix.ai.base.model.sql.Model;

public interface IModelResposity extends BaseRepository<Model, String> {

    Model findByModelCode(String modelCode);

    int countByModelCode(String modelCode);

    int countByModelName(String modelName);
}
