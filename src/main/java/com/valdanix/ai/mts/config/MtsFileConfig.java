/*
 * Exposes four upload endpoint addresses, each injected by @Value from a url.file key. The class
 * has getters only, so the values stay fixed once the bean is built.
 */
package com.valdanix.ai.mts.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MtsFileConfig {

    /**
     * No placeholder gives a default, so a missing key stops the context from starting.
     */
    @Value("${url.file.uploadUrl}")
    private String uploadUrl;

    @Value("${url.file.limitedUploadUrl}")
    private String limitedUploadUrl;

    @Value("${url.file.batchUploadUrl}")
    private String batchUploadUrl;

    @Value("${url.file.uploadMultipartUrl}")
    private String uploadMultipartUrl;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getLimitedUploadUrl() {
        return limitedUploadUrl;
    }

    public String getBatchUploadUrl() {
        return batchUploadUrl;
    }

    public String getUploadMultipartUrl() {
        return uploadMultipartUrl;
    }
}
