/*
 * Serves picture classes from a local cache, refreshes that cache from a remote endpoint, and
 * forwards label lookups to another remote service. The read methods only query PictureClassCache,
 * while syncPictureClass fetches the full list remotely and hands it to the cache's save.
 * findLabel makes two GET calls in order: it first obtains a project id, then uses that id to
 * build the label query. Every remote call goes through invokeHttpGet and invokeHttp, which return
 * only the deserialized response body.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.base.cache.PictureClassCache;
import com.valdanix.ai.base.config.AddressConfig;
import com.valdanix.ai.commons.dto.PictureClassDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.mts.util.RestTemplateUtils;
import com.valdanix.ai.commons.dto.Result;

import java.net.URI;
import java.net.URLEncoder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class PictureClassServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(PictureClassServiceImpl.class);

    @Autowired
    private AddressConfig addressConfig;

    @Autowired
    private PictureClassCache pictureClassCache;

    /**
     * queryCondition is not used: the result always holds the whole cached list, with its size as
     * the total, so no paging or filtering happens here.
     */
    public QueryResult<PictureClassDto> find(QueryCondition queryCondition) throws Exception{
        List<PictureClassDto> list = findAll();
        return new QueryResult<>(list, list.size());
    }

    public PictureClassDto findById(String id) throws Exception{
        return pictureClassCache.getById(id);
    }

    public List<PictureClassDto> findAll() throws Exception{
        return pictureClassCache.getAll();
    }

    /**
     * A null body or null ret is rejected before rc is looked at, so an error reply whose ret is
     * null reports "response is null" instead of its err text. A non-zero rc throws with err, and
     * the cache is saved only when both checks pass.
     */
    public void syncPictureClass() throws Exception{
        String url = addressConfig.getLoadPictureClass();
        ParameterizedTypeReference<Result<List<PictureClassDto>>> ptr =
                new ParameterizedTypeReference<Result<List<PictureClassDto>>>() {};
        Result<List<PictureClassDto>> body = invokeHttpGet(url, ptr);
        if (body == null || body.getRet() == null) {
            throw new Exception("syncPictureClass, response is null");
        }
        if (body.getRc() != 0) {
            throw new Exception(body.getErr());
        }
        pictureClassCache.save(body.getRet());
    }

    public Object findLabel(String labelName, String scenarioName, Integer size, Integer current)
            throws Exception {
        long startTime = System.currentTimeMillis();
        String url = addressConfig.getGetProjectId();
        ParameterizedTypeReference<Result<Long>> ptr =
                new ParameterizedTypeReference<Result<Long>>() {};
        // Unlike syncPictureClass, rc is checked before ret here, so a failed project-id call
        // surfaces the server's err message.
        Result<Long> body = invokeHttpGet(url, ptr);
        if (body == null) {
            throw new Exception("findLabel getProjectId, response is null");
        }
        if (body.getRc() != 0) {
            throw new Exception(body.getErr());
        }
        if (body.getRet() == null) {
            throw new Exception("findLabel, projectId is null");
        }
        Long projectId = body.getRet();
        // Both names are URL-encoded, with null becoming empty, and size and current default to 10
        // and 1. For example, labelName "a b", a null scenario, null size and current 3 give
        // "?labelName=a+b&scenarioName=&projectId=<id>&size=10&current=3".
        url = String.format(addressConfig.getFindLabel() + "?labelName=%s&scenarioName=%s&projectId=%s" +
                        "&size=%s&current=%s" ,
                encodeString(labelName), encodeString(scenarioName), projectId.toString(),
                size != null ? size.toString() : "10",
                current != null ? current.toString() : "1");
        ParameterizedTypeReference<Object> ptrFindLabel =
                new ParameterizedTypeReference<Object>() {};
        // The body is read as a raw Object, so whatever JSON the label service returns goes back
        // to the caller unmapped.
        Object page = invokeHttpGet(url, ptrFindLabel);
        if (page == null) {
            throw new Exception("findLabel, response is null");
        }
        // The logged cost spans both remote calls, since it is measured from startTime.
        log.info("findLabel[{}], page[{}], cost {}", url, JSON.toJSONString(page),
                System.currentTimeMillis() - startTime);
        return page;
    }

    /**
     * Maps null to an empty string; the value is otherwise URL-encoded as UTF-8 for the query.
     */
    private String encodeString(String s) throws Exception {
        if (s == null) {
            return "";
        }
        return URLEncoder.encode(s, "UTF-8");
    }

    private <T> T invokeHttpGet(String url, ParameterizedTypeReference<T> ptr) {
        return invokeHttp(url, HttpMethod.GET, null, ptr);
    }

    private <T> T invokeHttp(String url, HttpMethod method, Object data,
                             ParameterizedTypeReference<T> ptr) {
        // For GET, data is null, so the entity carries no body and no headers; only the URI and
        // method shape the request.
        HttpEntity<Object> formEntity = new HttpEntity<Object>(data);
        // URI.create does not encode and throws IllegalArgumentException on characters illegal in
        // a URI, so query values must already be encoded, as findLabel does.
        ResponseEntity<T> responseEntity = RestTemplateUtils.getInstance()
                .exchange(URI.create(url), method, formEntity, ptr);
        // Status and headers are dropped; an empty body comes back as the null that callers test
        // for.
        return responseEntity.getBody();
    }
}
