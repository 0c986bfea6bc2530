/*
 * Reads video configuration, either one entry by channel or every entry in a map.
 */
package com.valdanix.ai.base.api.service;

import com.valdanix.ai.commons.dto.VedioConfigDto;

import java.util.Map;

public interface IVideoConfigApiService {
    VedioConfigDto getByChannel(String channel);

    Map<String, VedioConfigDto> getAll();
}
