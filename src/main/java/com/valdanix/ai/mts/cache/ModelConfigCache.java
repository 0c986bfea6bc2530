/*
 * Looks up model details by id, fetching them from a remote HTTP endpoint on a cache miss and
 * keeping each result for three minutes. get checks the cache first, calls findById when nothing
 * is held, and stores either the fetched record or an empty placeholder, so repeated lookups of a
 * missing model also skip the remote call until expiry.
 */
package com.valdanix.ai.mts.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdanix.ai.commons.dto.ModelDetailDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.mts.config.url.AiBaseUrlConfig;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class ModelConfigCache {

	private static final Logger log = LoggerFactory.getLogger(ModelConfigCache.class);

	@Autowired
	private AiBaseUrlConfig urlConfig;

	/**
	 * No size bound is set, so entries leave only by expiring three minutes after being written.
	 */
	private Cache<String, ModelDetailDto> cache = CacheBuilder.newBuilder().expireAfterWrite(3, TimeUnit.MINUTES)
			// 并发级别
			.concurrencyLevel(16)
			// 初始化容量
			.initialCapacity(100).build();

	public ModelDetailDto get(String id) {
		ModelDetailDto model = cache.getIfPresent(id);
		if (model == null) {
			try {
				model = findById(id);
			} catch (Exception e) {
				log.error(e.toString(), e);
			}
			// A failed or empty fetch is cached as an empty record, so lookups for that id return
			// null without retrying for three minutes.
			if (model == null) {
				model = new ModelDetailDto();
			}
			cache.put(id, model);
		}
		// An id-less record marks a placeholder, and callers receive null instead of it.
		if (model.getId() == null) {
			return null;
		}
		return model;
	}

	/**
	 * Fills the configured URL template with the id, sends a GET, and throws when the body is
	 * absent or rc is nonzero, using err as the message; the elapsed time is logged only on
	 * success.
	 */
	private ModelDetailDto findById(String id) throws Exception {
		long startTime = System.currentTimeMillis();
		String url = urlConfig.getModel().getFindById();
		url = String.format(url, id);
		ParameterizedTypeReference<Result<ModelDetailDto>> ptr = new ParameterizedTypeReference<Result<ModelDetailDto>>() {};
		ResponseEntity<Result<ModelDetailDto>> responseEntity = RestTemplateUtils.getInstance().exchange(url, HttpMethod.GET, null, ptr);
		Result<ModelDetailDto> body = responseEntity.getBody();
		if (body == null) {
			throw new Exception("findById, response is null");
		}
		if (body.getRc() != 0) {
			throw new Exception(body.getErr());
		}
		log.info("findById, cost {}", (System.currentTimeMillis() - startTime));
		return body.getRet();
	}
}
