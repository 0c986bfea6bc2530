/*
 * Rebuilds a handler tree from a flat list linked by parentId. getRoot picks the first entry whose
 * parentId is blank or "-1". fillChildren then recursively gives each node the list entries whose
 * parentId equals its id, keeping list order. Entries not reachable from that root are left out.
 */
package com.valdanix.ai.mts.util;

import com.valdanix.ai.commons.dto.HandlerDto;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理树工具
 */
public class HandlerUtil {

    private static final Logger log = LoggerFactory.getLogger(HandlerUtil.class);

    /**
     * 根节点的父节点 id
     */
    public static final String ROOT_PARENT_ID = "-1";

    /**
     * 由一棵树的处理器列表生成根节点, 子节点逐层填入 childList; 没有根节点返回 null
     */
    public static HandlerDto getRoot(String treeId, List<HandlerDto> handlerList) {
        if (CollectionUtils.isEmpty(handlerList)) {
            log.warn("treeId[{}] has no handler", treeId);
            return null;
        }
        // If several entries qualify, only the first in list order becomes the root and the others
        // are not attached.
        HandlerDto root = handlerList.stream()
                .filter(h -> StringUtils.isBlank(h.getParentId()) || ROOT_PARENT_ID.equals(h.getParentId()))
                .findFirst().orElse(null);
        if (root == null) {
            log.warn("treeId[{}] has no root handler", treeId);
            return null;
        }
        fillChildren(root, handlerList);
        return root;
    }

    private static void fillChildren(HandlerDto parent, List<HandlerDto> handlerList) {
        // Each node scans the whole list, so building costs about n² comparisons. getId must be
        // non-null because equals is called on it.
        parent.setChildList(handlerList.stream()
                .filter(h -> parent.getId().equals(h.getParentId()))
                .collect(Collectors.toList()));
        parent.getChildList().forEach(child -> fillChildren(child, handlerList));
    }
}
