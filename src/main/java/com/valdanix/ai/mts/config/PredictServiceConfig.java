/*
 * Provides the prediction endpoint address and a flag, taken from url.tss.predict and
 * url.tss.base64. Spring converts the flag's text to a Boolean at injection.
 */
package com.valdanix.ai.mts.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PredictServiceConfig {
    @Value("${url.tss.predict}")
    private String url;

    @Value("${url.tss.base64}")
    private Boolean base64;

    public String getUrl() {
        return url;
    }

    public Boolean getBase64() {
        return base64;
    }
}
