/*
 * Carries a cutting step's result: inherited image data plus cut images, detection areas keyed by
 * string, and a flat detection list.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.handler.param.Cut;
import com.valdanix.ai.commons.dto.handler.param.Detection;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * Lombok's all-args constructor takes only the three fields below, in order, so inherited image
 * fields must be set separately.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class CutImageOutput extends ImageOutput implements Cut, Detection {
    private List<CutImage> cutList;
    private Map<String, List<DetectionAreaDto>> cutMap;
    private List<DetectionAreaDto> detectionList;
}
