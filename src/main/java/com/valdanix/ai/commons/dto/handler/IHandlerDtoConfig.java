/*
 * Generic contract exposing a task DTO's typed handler configuration object.
 */
package com.valdanix.ai.commons.dto.handler;

import com.valdanix.ai.commons.dto.handler.config.IHandlerConfig;

public interface IHandlerDtoConfig<T extends IHandlerConfig> {
    T getConfig();
}
