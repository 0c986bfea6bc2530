/*
 * Typed access to ratio label results, implemented here by ForeignDetectionOutput.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.RatioLabelResultDto;

import java.util.List;

public interface RatioDetectionOutput {
    List<RatioLabelResultDto> getRatioLabelList();
}
