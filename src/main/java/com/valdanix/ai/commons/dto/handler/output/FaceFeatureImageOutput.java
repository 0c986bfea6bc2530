/*
 * Image result for face feature extraction, exposing its detected objects through
 * ObjectDetectionOutput like other detection results.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.DetectedObj;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class FaceFeatureImageOutput extends ImageOutput implements ObjectDetectionOutput {
    private List<DetectedObj> resultList;
}
