/*
 * Fetches a single frame for a channel from a grab service over HTTP and decodes it from Base64
 * into a BufferedImage. Every failure returns null instead of throwing.
 */
package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.util.image.ImageUtil;

import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class GrabServiceImpl{

    private static final Logger log = LoggerFactory.getLogger(GrabServiceImpl.class);

    @Value("${url.grab}")
    private String url;

    @Autowired
    private RestTemplate restTemplate;

    public BufferedImage grab(String channelCode){
        try{
            long start = System.currentTimeMillis();
            ParameterizedTypeReference<Result<String>> ptr = new ParameterizedTypeReference<Result<String>>(){};
            ResponseEntity<Result<String>> responseEntity =
                restTemplate.exchange(this.url + channelCode, HttpMethod.GET, null, ptr);
            Result<String> body = responseEntity.getBody();
            log.info("grab channelCode[{}] rc[{}] err[{}] cost[{}]",
                channelCode,
                body.getRc(),
                body.getErr(),
                System.currentTimeMillis() - start);
            // An rc of 0 means success, and ret holds the Base64 image. A null body fails at the
            // log call above and is caught, so it also yields null.
            if (0 == body.getRc()){
                return ImageUtil.base64ToImage(body.getRet());
            }
            log.error("grab channelCode[{}] error[{}]", channelCode, body.getErr());
        } catch (Exception e){
            e.printStackTrace();
            log.error("grab channelCode[{}] error[{}]", channelCode, e.getMessage());
        }
        return null;
    }
}
