/*
 * Repository for ModelSign rows, queried either by model id alone or by model id together with
 * key.
 */
package com.valdanix.ai.base.dao.sql;

import com.valdanix.ai.base.model.sql.ModelSign;

import java.util.List;

public interface IModelSignResposity extends BaseRepository<ModelSign, String> {

    /**
     * 根据modelId 查找
     *
     * @param modelId
     * @return
     */
    List<ModelSign> findByModelId(String modelId);

    List<ModelSign> findByModelIdAndKey(String modelId, String key);
}
