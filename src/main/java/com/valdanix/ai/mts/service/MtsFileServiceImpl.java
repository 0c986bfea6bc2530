/*
 * Uploads images to the file service and returns the file id from the reply, or null on any
 * failure. The three BufferedImage uploads differ only in their default URL, and all go through
 * uploadImage, which builds a multipart form with tenantId, fileName and file parts. The base64
 * upload sends a plain map instead. Both paths end in post, which logs errors instead of throwing.
 * uploadBatch posts a caller-built multipart form and returns the set of ids the service reports,
 * or an empty set on failure.
 */
package com.valdanix.ai.mts.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.mts.config.MtsFileConfig;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * 文件服务: 图片以multipart "file"上传, 回复Result, ret为文件id
 */
@Service
public class MtsFileServiceImpl implements IFileService {
    private static final Logger log = LoggerFactory.getLogger(MtsFileServiceImpl.class);

    @Autowired
    private MtsFileConfig fileConfig;

    @Override
    public String upload(String url, String tenantId, String fileName, BufferedImage image) {
        // Only a null url selects the configured default; an empty string is used as given.
        return uploadImage(url == null ? fileConfig.getUploadUrl() : url, tenantId, fileName, image);
    }

    @Override
    public String upload(String url, String tenantId, String fileName, String base64) {
        // Unlike the multipart uploads, this body is a map with no explicit content type, so the
        // message converters decide how it is written.
        Map<String, String> body = Maps.newHashMap();
        body.put("fileName", fileName);
        body.put("tenantId", tenantId);
        body.put("base64", base64);
        // Falls back to the same default URL as the BufferedImage overload even though the body
        // shape differs.
        return post(url == null ? fileConfig.getUploadUrl() : url, new HttpEntity<>(body), fileName);
    }

    @Override
    public String uploadMultipart(String url, String tenantId, String fileName, BufferedImage image) {
        // Differs from the other image uploads only in the default URL chosen when url is null.
        return uploadImage(url == null ? fileConfig.getUploadMultipartUrl() : url, tenantId, fileName, image);
    }

    @Override
    public String limitedUpload(String url, String tenantId, String fileName, BufferedImage image) {
        // Same multipart path as upload; only the default URL used for a null url differs.
        return uploadImage(url == null ? fileConfig.getLimitedUploadUrl() : url, tenantId, fileName, image);
    }

    @Override
    public Set<String> uploadBatch(MultiValueMap<String, Object> param) {
        // The caller supplies every part of the form; only the multipart content type is set here.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        try {
            Result<List<String>> result = RestTemplateUtils.getInstance().exchange(fileConfig.getBatchUploadUrl(), HttpMethod.POST,
                    new HttpEntity<>(param, headers), new ParameterizedTypeReference<Result<List<String>>>() {}).getBody();
            // A null ret with rc 0 is treated as failure, so the caller gets an empty set rather
            // than null.
            if (result != null && result.getRc() == 0 && result.getRet() != null) {
                // Copying into a HashSet drops duplicate ids; a ret of [a, b, a] yields a
                // two-element set.
                return Sets.newHashSet(result.getRet());
            }
            // param.size counts distinct keys in the MultiValueMap, not the values stored under
            // them.
            log.error("uploadBatch failed, size[{}] err[{}]", param.size(), result == null ? null : result.getErr());
        } catch (Exception e) {
            log.error("uploadBatch failed, size[{}] " + e.toString(), param.size(), e);
        }
        // Every failure path returns a new empty set, never null.
        return Sets.newHashSet();
    }

    /**
     * Shared by the three BufferedImage uploads; the url must already be resolved by the caller.
     */
    private String uploadImage(String url, String tenantId, String fileName, BufferedImage image) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // LinkedMultiValueMap keeps the parts in insertion order: tenantId, fileName, then file.
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.add("tenantId", tenantId);
        body.add("fileName", fileName);
        try {
            // The image is encoded before any HTTP call, so if turning it into bytes fails, null
            // is returned without contacting the service.
            body.add("file", new ByteArrayResource(PredictServiceImpl.bufferedImageToByteArray(image)) {
                // A plain ByteArrayResource reports no filename, so without this override the part
                // would be written without a filename in its Content-Disposition header.
                @Override
                public String getFilename() {
                    return fileName;
                }
            });
        } catch (Exception e) {
            log.error("upload failed, fileName[{}] " + e.toString(), fileName, e);
            return null;
        }
        return post(url, new HttpEntity<>(body, headers), fileName);
    }

    /**
     * Common ending for every single-file upload. It returns ret on rc 0; otherwise it logs and
     * returns null, and it catches exceptions, so callers see null for any failure.
     */
    private String post(String url, HttpEntity<?> entity, String fileName) {
        try {
            Result<String> result = RestTemplateUtils.getInstance().exchange(url, HttpMethod.POST, entity,
                    new ParameterizedTypeReference<Result<String>>() {}).getBody();
            // With rc 0, ret is returned as is, so a null ret also reaches the caller as null.
            if (result != null && result.getRc() == 0) {
                return result.getRet();
            }
            log.error("upload failed, fileName[{}] err[{}]", fileName, result == null ? null : result.getErr());
        } catch (Exception e) {
            log.error("upload failed, fileName[{}] " + e.toString(), fileName, e);
        }
        return null;
    }
}
