package com.valdanix.ai.base.dao.sql;

import com.valdanix.ai.base.model.sql.Handler;

import java.util.List;

/**
 * Finder methods are derived from their names, so renaming one changes the query it runs.
 */
public interface IHandlerRepository extends BaseRepository<Handler, String> {

    /**
     * 根据pictureClassId获取
     *
     * @param pictureClassId
     * @return
     */
    List<Handler> findByPictureClassId(String pictureClassId);

    /**
     * 根据handlerTypeId获取
     *
     * @param handlerTypeId
     * @return
     */
    List<Handler> findByHandlerTypeId(String handlerTypeId);

    /**
     * 根据handlerTreeId获取
     *
     * @param treeId
     * @return
     */
    List<Handler> findByTreeId(String treeId);
    /**
     * 根据parentId获取
     *
     * @param parentId
     * @return
     */
    List<Handler> findByParentId(String parentId);

    /**
     * Both treeId and handlerTypeId must match.
     */
    List<Handler> findByTreeIdAndHandlerTypeId(String treeId,String handlerTypeId);


}
