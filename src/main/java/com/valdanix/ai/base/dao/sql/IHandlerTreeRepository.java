/*
 * Repository for HandlerTree rows; findByChannelId returns a single tree or null, and more than
 * one match for a channel makes the lookup fail.
 */
package com.valdanix.ai.base.dao.sql;

import com.valdanix.ai.base.model.sql.HandlerTree;

public interface IHandlerTreeRepository extends BaseRepository<HandlerTree, String> {

    /**
     * 根据通道获取
     * @param channelId
     * @return
     */
    HandlerTree findByChannelId(String channelId);
}
