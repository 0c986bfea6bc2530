/*
 * Posts a realtime push message to the configured receive-realtime URL. A non-zero rc in the reply
 * is turned into an exception carrying its err text, so callers learn that the push was rejected.
 * A reply with no body is only logged and counts as done.
 */
package com.valdanix.ai.mts.service;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.commons.dto.PushMsgCacheDto;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.mts.config.url.AiBaseUrlConfig;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Realtime场景下的result发布
 *
 */
@Service
public class HandlerResultRealtimePublishService {

    private static final Logger log = LoggerFactory.getLogger(HandlerResultRealtimePublishService.class);

    @Autowired
    private AiBaseUrlConfig urlConfig;

    /**
     * Exceptions from the HTTP call are not caught here and reach the caller too.
     */
    public void publish(PushMsgCacheDto dto) throws Exception {

        log.info("realtime publish, {}", JSON.toJSONString(dto));

        /**
         * respose result 的反序列化
         */
        ParameterizedTypeReference<Result<?>> ptr = new ParameterizedTypeReference<Result<?>>() {
        };

        Result<?> result = invokeHttp(urlConfig.getHandlerResult().getReceiveRealtime(), dto, ptr);

        if (result == null) {
            log.error("realtime publish, rest result is null");
            return;
        }

        log.info("realtime publish, invoked result is {}", JSON.toJSONString(result));

        // rc 0 is success; any other value, e.g. 1, throws with the reply's err message.
        if (result.getRc() != 0) {
            throw new Exception(result.getErr());
        }
    }

    /**
     * 所有http 请求，都以post请求处理
     *
     * @param <T>  返回体 泛型
     */
    private <T> T invokeHttp(String url, Object data, ParameterizedTypeReference<T> ptr) {

        // POST with dto as the body; returns null when the reply has no body.
        HttpEntity<Object> formEntity = new HttpEntity(data);
        ResponseEntity<T> responseEntity = RestTemplateUtils.getInstance().exchange(url, HttpMethod.POST, formEntity, ptr);

        return responseEntity.getBody();
    }

}
