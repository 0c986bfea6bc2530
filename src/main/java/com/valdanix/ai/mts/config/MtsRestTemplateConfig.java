/*
 * Registers a RestTemplate bean built with default settings, which Spring injects wherever a
 * RestTemplate is required.
 */
package com.valdanix.ai.mts.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 识别、抓图服务调用使用的RestTemplate
 */
@Configuration
public class MtsRestTemplateConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
