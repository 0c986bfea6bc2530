/*
 * Builds one shared tree of handler nodes. reload puts a synthetic root with id "-1" in front of
 * the given items and hands the whole list to the inherited reloadWidthAllParent. transform is the
 * overridden hook that turns each kind of item into a CommonTreeNode linked by cleaned id and
 * parent id.
 */
package com.valdanix.ai.base.tree;

import com.google.common.collect.Lists;
import com.valdanix.ai.base.utils.ObjectUtil;
import com.valdanix.ai.base.utils.StringUtil;
import com.valdanix.ai.commons.dto.HandlerDto;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 类型: 类<br/>
 * 类描述: 处理器树<br/>
 */
public class HandlerTree extends CommonTree {

	private static HandlerTree instance = null;

	private HandlerTree() {
	}

	/**
	 * Creates the single instance on first use; the class-level lock keeps two racing threads from
	 * each building one.
	 */
	public static HandlerTree getInstance() {
		synchronized (HandlerTree.class) {
			if (null == instance) {
				instance = new HandlerTree();
			}
		}
		return instance;
	}

	/**
	 * 功能: 转换元素
	 * 
	 * @param obj
	 */
	@Override
	protected CommonTreeNode transform(Object obj) {
		CommonTreeNode node = new CommonTreeNode();
		if (obj instanceof HandlerDto) {
			// 业务处理
			HandlerDto handlerDto = (HandlerDto) obj;
			// Cleaning turns null or the text "null" into an empty string and trims padding, so
			// ids and parent ids compare consistently.
			node.setId(StringUtil.clean(handlerDto.getId()));
			node.setPid(StringUtil.clean(handlerDto.getParentId()));
			node.setName(handlerDto.getName());
			node.setNodeType("handler");
			node.setQtip("处理器名称:" + node.getName());
			node.setAttributes(ObjectUtil.attributesToMap(handlerDto));
		} else if (obj instanceof CommonTreeNode) {
			// Nodes pass through unchanged, as the root from generateRoot does; any other type
			// yields the empty node created above.
			node = (CommonTreeNode) obj;
		}
		return node;
	}

	/**
	 * 功能: 生成虚拟根目录
	 */
	private CommonTreeNode generateRoot() {
		CommonTreeNode node = new CommonTreeNode();
		node.setId("-1");
		node.setName("根");
		node.setNodeType("root");
		return node;
	}

	/**
	 * 功能: 重新加载处理器树
	 * 
	 * @param list
	 */
	public void reload(List<?> list) {
		List<Object> nodes = Lists.newArrayList();
		try {
			// 添加虚拟根目录
			nodes.add(generateRoot());
			// 添加处理器
			if (CollectionUtils.isNotEmpty(list)) {
				nodes.addAll(list);
			}
			super.reloadWidthAllParent(nodes, null);
		} catch (Exception e) {
			// Exceptions are printed and not rethrown, so callers of reload never see a failure.
			e.printStackTrace();
		}
	}
}
