/*
 * Requests a snapshot of one camera channel from a remote open platform's capture endpoint and
 * returns the picture URL. The three parameters are sent as a form-encoded POST through the shared
 * RestTemplate from RestTemplateUtils. The JSON reply is decoded into RespDto<CaptureResp>. A
 * missing body, a non-success code or missing data each raises VortexException, and the last two
 * cases log the whole response first.
 */
package com.valdanix.ai.mts.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.dto.hik.CaptureResp;
import com.valdanix.ai.mts.dto.hik.RespDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Component
public class YsPlatApiUtil {


    private static final Logger log = LoggerFactory.getLogger(YsPlatApiUtil.class);
    /**
     * 请求地址, 设置 ys.plat.address, 默认 https://open.ys7.com
     */
    private static String YS_PLAT_ADDRESS = "https://open.ys7.com";
    /**
     * 成功码
     */
    private static final String RESULT_CODE_SUCCESS = "200";

    @Value("${ys.plat.address:https://open.ys7.com}")
    public void setYsPlatAddress(String ysPlatAddress) {
        YS_PLAT_ADDRESS = ysPlatAddress;
    }

    /**
     * 设备抓图，返回图片地址
     *
     * @param deviceSerial 设备序列号
     * @param channelNo    监控点编号
     * @param accessToken  访问令牌
     * @return {@link String}
     */
    public static String manualCapture(String deviceSerial,String channelNo,String accessToken
    ) {
        String uri =YS_PLAT_ADDRESS+"/api/lapp/device/capture";

        // The capacity argument is only a sizing hint; the map grows to hold all three parameters.
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>(1);

        map.add("deviceSerial", deviceSerial);
        map.add("channelNo", channelNo);
        map.add("accessToken", accessToken);

        HttpHeaders headers = new HttpHeaders();
        // The form-encoded type makes the form converter write the map as key=value pairs instead
        // of JSON.
        headers.setContentType(MediaType.parseMediaType(MediaType.APPLICATION_FORM_URLENCODED_VALUE + ";charset=UTF-8"));
        headers.setAccept(Lists.newArrayList(MediaType.parseMediaType(MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")));
        headers.setAcceptCharset(Lists.newArrayList(Charsets.UTF_8));

        HttpEntity<MultiValueMap<String, String>> formEntity = new HttpEntity<>(map, headers);

        // The anonymous subclass keeps the full generic type, so the converter can build
        // RespDto<CaptureResp> rather than a raw map.
        ParameterizedTypeReference<RespDto<CaptureResp>> responseType = new ParameterizedTypeReference<RespDto<CaptureResp>>() {
        };

        // HTTP error statuses are thrown from exchange before any of the checks below run.
        ResponseEntity<RespDto<CaptureResp>> responseEntity = RestTemplateUtils.getInstance().exchange(uri, HttpMethod.POST, formEntity, responseType);

        RespDto<CaptureResp> resp = responseEntity.getBody();
        if(resp == null) {
            throw new VortexException("manualCapture response is null ");
        }

        if(!RESULT_CODE_SUCCESS.equals(resp.getCode())) {
            log.error("manualCapture exception. response is: {}",JSON.toJSONString(resp));
            throw new VortexException("manualCapture response code is "+resp.getCode());
        }

        if(resp.getData()==null) {
            log.error("manualCapture no data. response is: {}",JSON.toJSONString(resp));
            throw new VortexException("manualCapture response data is null");
        }

        // getPicUrl may still return null; only the data object itself is checked.
        return resp.getData().getPicUrl();
    }
}
