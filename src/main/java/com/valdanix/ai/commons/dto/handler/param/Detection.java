/*
 * Exposes a list of DetectionAreaDto entries, with the same signature as DetectionList.
 */
package com.valdanix.ai.commons.dto.handler.param;

import com.valdanix.ai.commons.dto.DetectionAreaDto;

import java.util.List;

public interface Detection {

    public List<DetectionAreaDto> getDetectionList();

}
