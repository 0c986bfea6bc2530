/*
 * Extends Input, so any result can be passed where an Input is expected.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.handler.input.Input;

/**
 * 算法结果对象需要能表明是否终止
 */
public interface Output extends Input {
    Boolean getTerminate();
}
