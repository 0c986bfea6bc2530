package com.valdanix.ai.mts.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 训练数据推送配置, 绑定 handler.train.*; 未配置时不推送
 */
@Configuration
@ConfigurationProperties(prefix = "handler.train")
@Data
public class TrainHandlerConfig {

    /**
     * 是否推送
     */
    private Boolean alwaysPublish;

    /**
     * kafka主题
     */
    private String topic;

    /**
     * 训练中心地址
     */
    private String url;
}
