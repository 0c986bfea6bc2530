/*
 * Image result for head pose detection with a push flag; it implements no result-list interface,
 * unlike its sibling outputs.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.HeadPostureLabelResultDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class HeadPoseDetectionOutput extends ImageOutput {
    private List<HeadPostureLabelResultDto> resultDto;
    private Boolean push;
}
