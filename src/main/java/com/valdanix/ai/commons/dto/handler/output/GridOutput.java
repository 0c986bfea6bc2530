/*
 * Typed access to grid results regardless of the concrete output class.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.GridResultDto;

import java.util.List;

/**
 * 网格结果接口
 */
public interface GridOutput {
    List<GridResultDto> getResultList();
}
