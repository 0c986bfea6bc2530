package com.valdanix.ai.commons.dto.handler.config;

/**
 * 任务配置接口
 */
public interface IHandlerConfig {
}
