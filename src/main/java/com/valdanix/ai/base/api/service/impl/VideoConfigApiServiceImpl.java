/*
 * Gives API callers video channel configuration, one channel by its code or all channels in a map,
 * by forwarding to the injected video config service.
 */
package com.valdanix.ai.base.api.service.impl;

import com.valdanix.ai.base.api.service.IVideoConfigApiService;
import com.valdanix.ai.base.service.IVideoConfigService;
import com.valdanix.ai.commons.dto.VedioConfigDto;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VideoConfigApiServiceImpl implements IVideoConfigApiService {
    @Autowired
    private IVideoConfigService videoConfigService;

    @Override
    public VedioConfigDto getByChannel(String code) {
        return videoConfigService.getByChannel(code);
    }

    @Override
    public Map<String, VedioConfigDto> getAll() {
        // The map comes straight from that service; its keys are set there.
        return videoConfigService.getAll();
    }
}
