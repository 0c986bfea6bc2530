/*
 * Declares syncing video configs and reading them, either all as a string-keyed map or one by
 * channel code.
 */
package com.valdanix.ai.base.service;

import com.valdanix.ai.commons.dto.VedioConfigDto;

import java.util.Map;

/**
 * 视频详情
 */
public interface IVedioConfigService {

	void syncConfig();

	Map<String, VedioConfigDto> getAll();

	VedioConfigDto getByChannel(String channelCode);

}
