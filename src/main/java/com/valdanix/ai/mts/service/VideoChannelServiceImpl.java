/*
 * Looks up one channel's configuration by fetching the full channel list from the base service and
 * returning the first entry whose videoChannelId equals the given id. Each call costs a full list
 * request, and a failed reply is logged and yields null.
 */
package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.config.url.AiBaseUrlConfig;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

/**
 * 从基础服务的通道配置列表(url.ai.base.channel.findAll)中查找通道
 */
@Service
public class VideoChannelServiceImpl implements IVideoChannelService {
    private static final Logger log = LoggerFactory.getLogger(VideoChannelServiceImpl.class);

    @Autowired
    private AiBaseUrlConfig urlConfig;

    @Override
    public VedioConfigDto getByChannelId(String channelId) {
        ParameterizedTypeReference<Result<List<VedioConfigDto>>> ptr = new ParameterizedTypeReference<Result<List<VedioConfigDto>>>() {};
        Result<List<VedioConfigDto>> body = RestTemplateUtils.getInstance()
                .exchange(urlConfig.getChannel().getFindAll(), HttpMethod.GET, null, ptr).getBody();
        // A missing body, a non-zero rc or a null ret all give null, the same value returned for a
        // channel that is not in the list.
        if (body == null || body.getRc() != 0 || body.getRet() == null) {
            log.error("channel findAll failed, channelId[{}] err[{}]", channelId, body == null ? null : body.getErr());
            return null;
        }
        // equals is called on the argument, so entries with a null id are skipped, and a null
        // channelId throws once the list is non-empty. With duplicate ids, the first entry in list
        // order wins.
        return body.getRet().stream().filter(dto -> channelId.equals(dto.getVideoChannelId())).findFirst().orElse(null);
    }
}
