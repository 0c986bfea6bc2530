/*
 * Shared accessor letting callers read any task's push configuration.
 */
package com.valdanix.ai.commons.dto.handler.config;

public interface IPublish {
    PublishConfig getPublishConfig();
}
