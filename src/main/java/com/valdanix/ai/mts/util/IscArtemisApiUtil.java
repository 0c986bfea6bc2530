/*
 * Calls a video platform's HTTP API for a camera's stream address or a manual snapshot. Each
 * public method appends a fixed endpoint path to the platform address and delegates to call. call
 * posts the camera code with the app credentials as headers, checks the response code and data
 * object, and returns data for the caller to read one string field from. Every failure surfaces as
 * VortexException, while a missing url or picUrl field inside data is returned as null.
 */
package com.valdanix.ai.mts.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valdanix.ai.commons.exception.VortexException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * 视频平台接口: 取监控点的 RTSP 取流地址, 手动抓图.
 * 请求: POST JSON {"cameraIndexCode": 监控点编号}, 请求头 appKey / appSecret;
 * 应答: {"code": "0", "msg": .., "data": {..}}, code 非 "0" 或无 data 抛 VortexException
 */
public class IscArtemisApiUtil {

    private static final Logger log = LoggerFactory.getLogger(IscArtemisApiUtil.class);

    /**
     * 成功码
     */
    private static final String RESULT_CODE_SUCCESS = "0";

    /**
     * Paths are concatenated to platAddress as is, so platAddress should carry the scheme, host
     * and any prefix, without a trailing slash.
     */
    private static final String PREVIEW_URL_V2 = "/api/video/v2/cameras/previewURLs";
    private static final String PREVIEW_URL_V1 = "/api/video/v1/cameras/previewURLs";
    private static final String MANUAL_CAPTURE = "/api/video/v1/manualCapture";

    /**
     * 取流地址(v2 接口), 应答 data.url
     */
    public static String getRtspAddress(String platAddress, String appKey, String appSecret, String cameraIndexCode) {
        return call(platAddress + PREVIEW_URL_V2, appKey, appSecret, cameraIndexCode).getString("url");
    }

    /**
     * 取流地址(v1 接口), 应答 data.url
     */
    public static String getRtspAddressV1(String platAddress, String appKey, String appSecret, String cameraIndexCode) {
        return call(platAddress + PREVIEW_URL_V1, appKey, appSecret, cameraIndexCode).getString("url");
    }

    /**
     * 手动抓图, 返回图片地址 data.picUrl
     */
    public static String manualCapture(String platAddress, String appKey, String appSecret, String cameraIndexCode) {
        return call(platAddress + MANUAL_CAPTURE, appKey, appSecret, cameraIndexCode).getString("picUrl");
    }

    private static JSONObject call(String url, String appKey, String appSecret, String cameraIndexCode) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("appKey", appKey);
        headers.add("appSecret", appSecret);
        JSONObject body = new JSONObject();
        body.put("cameraIndexCode", cameraIndexCode);

        JSONObject resp = RestTemplateUtils.post(url, body, headers);
        if (resp == null) {
            throw new VortexException(url + " response is null");
        }
        // A response with no code field gives null here and is treated as a failure.
        if (!RESULT_CODE_SUCCESS.equals(resp.getString("code"))) {
            log.error("{} failed. response is: {}", url, JSON.toJSONString(resp));
            throw new VortexException(url + " response code is " + resp.getString("code"));
        }
        // A response with code "0" but no data object still throws.
        JSONObject data = resp.getJSONObject("data");
        if (data == null) {
            log.error("{} no data. response is: {}", url, JSON.toJSONString(resp));
            throw new VortexException(url + " response data is null");
        }
        return data;
    }
}
