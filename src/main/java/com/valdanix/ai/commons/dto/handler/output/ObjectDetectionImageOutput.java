/*
 * Image result for object detection; resultList satisfies ObjectDetectionOutput, and areaList
 * carries detection areas, the same shape as FaceRecognizeImageOutput.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.DetectionAreaDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class ObjectDetectionImageOutput extends ImageOutput implements ObjectDetectionOutput {
    private List<DetectedObj> resultList;
    private List<DetectionAreaDto> areaList;
}
