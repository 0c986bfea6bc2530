/*
 * Provides one shared RestTemplate backed by a pooled Apache HttpClient with 5-second timeouts.
 * Thin wrappers send GET, DELETE and POST requests and decode the body into a JSONObject or a
 * Result. The nested holder class creates the template on the first getInstance call, and every
 * wrapper and outside caller goes through that same instance. Through the template's default error
 * handler, 4xx and 5xx responses surface as exceptions rather than as returned bodies.
 */
package com.valdanix.ai.mts.util;

import com.alibaba.fastjson.JSONObject;
import com.valdanix.ai.commons.dto.Result;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class RestTemplateUtils {

    /**
     * Class initialization runs once, so INSTANCE is built lazily on first access and shared by
     * all callers.
     */
    private static class SingletonRestTemplate {

        /**
         * Milliseconds. The value is applied to connecting, to waiting for a pooled connection and
         * to socket reads.
         */
        static final int TIMEOUT = 5000;

        static RestTemplate INSTANCE = new RestTemplate(getClientHttpRequestFactory());

        private static ClientHttpRequestFactory getClientHttpRequestFactory() {

            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(TIMEOUT)
                    .setConnectionRequestTimeout(TIMEOUT)
                    .setSocketTimeout(TIMEOUT)
                    .build();

            // At most 20 connections per route and 200 overall. Requests beyond that wait for a
            // free connection, up to TIMEOUT.
            CloseableHttpClient client = HttpClientBuilder
                    .create()
                    .setDefaultRequestConfig(config)
                    .setMaxConnPerRoute(20)
                    .setMaxConnTotal(200)
                    .build();

            return new HttpComponentsClientHttpRequestFactory(client);
        }
    }

    public static RestTemplate getInstance() {
        return SingletonRestTemplate.INSTANCE;
    }

    public static JSONObject get(String url) {
        return getInstance().getForObject(url, JSONObject.class);
    }

    public static Result getFromAcs(String url) {
        return getInstance().getForObject(url, Result.class);
    }
    /**
     * Sends the DELETE and always returns null; no response body is read.
     */
    public static JSONObject delete(String url) {
         getInstance().delete(url);
        return null;
    }
    /**
     * Sends the caller's headers with no body and returns the decoded response body, which may be
     * null if the server sends none.
     */
    public static JSONObject delete(String url,HttpHeaders headers) {
        HttpEntity<String> requestEntity = new HttpEntity<>(null, headers);
        ResponseEntity<JSONObject> responseEntity=getInstance().exchange(url, HttpMethod.DELETE,requestEntity,JSONObject.class);
        return responseEntity.getBody();
    }

    /**
     * Adds fixed JSON headers. The template's message converters serialize data according to the
     * Content-Type.
     */
    public static <T> JSONObject post(String url, T data) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Accept-Encoding", "gzip");
        headers.add("Content-Encoding", "UTF-8");
        headers.add("Content-Type", "application/json; charset=UTF-8");

        HttpEntity<T> formEntity = new HttpEntity(data,headers);
        return getInstance().postForObject(url, formEntity, JSONObject.class);
    }
    /**
     * Uses the caller's headers as given, with none of the defaults above added.
     */
    public static <T> JSONObject post(String url, T data,HttpHeaders headers) {
        HttpEntity<T> formEntity = new HttpEntity(data,headers);
        return getInstance().postForObject(url, formEntity, JSONObject.class);
    }
    /**
     * Same as post with headers, but decodes the body into Result.
     */
    public static <T> Result postToAcs(String url, T data, HttpHeaders headers) {
        HttpEntity<T> formEntity = new HttpEntity(data,headers);
        return getInstance().postForObject(url, formEntity, Result.class);
    }
    /**
     * Same default JSON headers as post, decoded into Result.
     */
    public static Result postToAcs(String url, Object data) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Accept", "application/json");
        headers.add("Accept-Encoding", "gzip");
        headers.add("Content-Encoding", "UTF-8");
        headers.add("Content-Type", "application/json; charset=UTF-8");

        HttpEntity formEntity = new HttpEntity(data,headers);
        return getInstance().postForObject(url, formEntity, Result.class);
    }
}
