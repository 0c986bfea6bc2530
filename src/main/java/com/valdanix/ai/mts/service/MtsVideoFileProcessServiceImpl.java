/*
 * Stores video file processing progress in the central cache under a shared prefix plus an id,
 * reads it back, and reports progress to the base service with HTTP POST. setProcess keys an entry
 * by the DTO's videoFileId, while getStatus builds its key from the id it is given. A read
 * therefore finds an entry only when it is passed that same video file id.
 */
package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.VideoFileProcessUpdateDto;
import com.valdanix.ai.mts.config.url.AiBaseUrlConfig;
import com.valdanix.ai.mts.util.RestTemplateUtils;
import com.valdanix.util.redis.ICentralCacheService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * 进度缓存在Redis(键: 前缀 + 通道id), 上报到 url.ai.base.videoFile.updateProcess
 */
@Service
public class MtsVideoFileProcessServiceImpl implements IVideoFileProcessService {
    private static final Logger log = LoggerFactory.getLogger(MtsVideoFileProcessServiceImpl.class);

    @Autowired
    private ICentralCacheService ccs;

    @Autowired
    private AiBaseUrlConfig urlConfig;

    @Override
    public VideoFileProcessUpdateDto getStatus(String channelId) {
        return ccs.getObject(CommonConstants.REDIS_CHANNEL_PROCESS_PREFIX + channelId, VideoFileProcessUpdateDto.class);
    }

    @Override
    public void setProcess(VideoFileProcessUpdateDto dto) {
        ccs.putObject(CommonConstants.REDIS_CHANNEL_PROCESS_PREFIX + dto.getVideoFileId(), dto);
    }

    @Override
    public void updateProcess(VideoFileProcessUpdateDto dto) {
        // Only rc and err are read, so ret is left untyped.
        ParameterizedTypeReference<Result<?>> ptr = new ParameterizedTypeReference<Result<?>>() {};
        Result<?> body = RestTemplateUtils.getInstance()
                .exchange(urlConfig.getVideoFile().getUpdateProcess(), HttpMethod.POST, new HttpEntity<>(dto), ptr).getBody();
        // A failed report is only logged, not thrown, so callers carry on; an exception from
        // exchange itself is not caught here and propagates to the caller.
        if (body == null || body.getRc() != 0) {
            log.error("updateProcess failed, videoFileId[{}] err[{}]", dto.getVideoFileId(), body == null ? null : body.getErr());
        }
    }
}
