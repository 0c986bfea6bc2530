package com.valdanix.ai.base.api.service;

import com.valdanix.ai.commons.dto.HandlerDto;

import java.util.List;

/**
 * Looks up handlers attached to a node of the handler tree.
 */
public interface IHandlerApiService {

    /**
     * 根据树节点查询
     * @param treeId 节点id
     * @return 列表
     * @throws Exception 异常
     */
    List<HandlerDto> findByTreeId(String treeId) throws Exception;
}
