/*
 * Holds settings bound from the handler.artificial prefix: a Kafka bootstrap server list, a
 * publish flag and two endpoint addresses. Spring fills each field through its setter when the
 * bean is built, and other beans read the values back through the getters.
 */
package com.valdanix.ai.mts.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "handler.artificial")
public class ArtificialHandlerConfig {

    private String kafkaBootstrapServers;
    /**
     * This is a primitive, so it reads false when the property is absent. Its getter is named
     * getAlwaysPublish rather than isAlwaysPublish.
     */
    private boolean alwaysPublish;
    private String url;
    /**
     * 批量调用url
     */
    private String batchUrl;

    public void setKafkaBootstrapServers(String kafkaBootstrapServers) {
        this.kafkaBootstrapServers = kafkaBootstrapServers;
    }

    public String getKafkaBootstrapServers() {
        return kafkaBootstrapServers;
    }

    public void setAlwaysPublish(boolean alwaysPublish) {
        this.alwaysPublish = alwaysPublish;
    }

    public boolean getAlwaysPublish() {
        return alwaysPublish;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getBatchUrl() {
        return batchUrl;
    }

    public void setBatchUrl(String batchUrl) {
        this.batchUrl = batchUrl;
    }
}
