/*
 * Indexes handler trees by id and by channel, and for each tree fetches its handlers from a remote
 * endpoint to find and keep the root handler per channel. save builds three new maps, issuing one
 * remote call per tree, and assigns them to the fields only after the loop; if any fetch throws,
 * the exception leaves save and the previous maps stay in place. The getters read the assigned
 * maps and return null for unknown keys.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.HandlerTreeDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.mts.config.url.AiBaseUrlConfig;
import com.valdanix.ai.mts.util.HandlerUtil;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class MtsHandlerTreeInstanceCache {
	
	private static final Logger log = LoggerFactory.getLogger(MtsHandlerTreeInstanceCache.class);
	
	private Map<String, HandlerTreeDto> byIdMap = Maps.newHashMap();
	private Map<String, HandlerTreeDto> byChannelIdMap = Maps.newHashMap();
	/**
	 * Root handler per channel id; a channel whose tree yields no root from HandlerUtil.getRoot
	 * gets no entry here, so getRootNode returns null for it.
	 */
	private Map<String, HandlerDto> byChannelIdRootNodeMap = Maps.newHashMap();
	
	@Autowired
	private AiBaseUrlConfig urlConfig;
	
	public void save(List<HandlerTreeDto> list) throws Exception {
		Map<String, HandlerTreeDto> byIdMap = Maps.newHashMap();
		Map<String, HandlerTreeDto> byChannelIdMap = Maps.newHashMap();
		Map<String, HandlerDto> byChannelIdRootNodeMap = Maps.newHashMap();
		HandlerDto rootNode = null;
		for (HandlerTreeDto item : list) {
			byIdMap.put(item.getId(), item);
			// Two trees with the same channel id leave only the later one indexed under that
			// channel, in both this map and the root node map.
			byChannelIdMap.put(item.getChannelId(), item);

			// One remote request per tree, so the time save takes grows with the length of the
			// list.
			rootNode = generateRootNode(item.getId());
			if (rootNode != null) {
				byChannelIdRootNodeMap.put(item.getChannelId(), rootNode);
			}
		}
		this.byIdMap = byIdMap;
		this.byChannelIdMap = byChannelIdMap;
		this.byChannelIdRootNodeMap = byChannelIdRootNodeMap;
	}
	
	/**
	 * Fetches the tree's handlers and lets HandlerUtil.getRoot pick the root from them; any
	 * failure of the fetch propagates to save.
	 */
	private HandlerDto generateRootNode(String id) throws Exception {
		List<HandlerDto> handlerList = findByTreeId(id);
		return HandlerUtil.getRoot(id, handlerList);
	}
	
	/**
	 * Formats the configured template with the tree id, sends a GET, and throws when the body is
	 * missing or rc is nonzero, using err as the message; the cost is logged only on success.
	 */
	private List<HandlerDto> findByTreeId(String treeId) throws Exception {
		long startTime = System.currentTimeMillis();
		String url = urlConfig.getHandler().getFindByTreeId();
		url = String.format(url, treeId);
		ParameterizedTypeReference<Result<List<HandlerDto>>> ptr = new ParameterizedTypeReference<Result<List<HandlerDto>>>() {};
		ResponseEntity<Result<List<HandlerDto>>> responseEntity = RestTemplateUtils.getInstance().exchange(url, HttpMethod.GET, null, ptr);
		Result<List<HandlerDto>> body = responseEntity.getBody();
		if (body == null) {
			throw new Exception("findByTreeId, response is null");
		}
		if (body.getRc() != 0) {
			throw new Exception(body.getErr());
		}
		log.info("findByTreeId, cost {}", (System.currentTimeMillis() - startTime));
		return body.getRet();
	}
	
	public HandlerDto getRootNode(String channelId) {
		if (!byChannelIdRootNodeMap.containsKey(channelId)) {
			return null;
		}
		return byChannelIdRootNodeMap.get(channelId);
	}
	
	public HandlerTreeDto getById(String id) {
		if (!byIdMap.containsKey(id)) {
			return null;
		}
		return byIdMap.get(id);
	}
	
	public HandlerTreeDto getByChannelId(String channelId) {
		if (!byChannelIdMap.containsKey(channelId)) {
			return null;
		}
		return byChannelIdMap.get(channelId);
	}
	
}
