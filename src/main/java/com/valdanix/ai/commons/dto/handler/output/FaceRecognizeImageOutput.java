/*
 * Image result for face recognition; resultList satisfies FaceRecognizeOutput, while areaList
 * carries detection areas alongside the recognized faces.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.FaceRecognizeObj;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class FaceRecognizeImageOutput extends ImageOutput implements FaceRecognizeOutput {
    private List<FaceRecognizeObj> resultList;
    private List<DetectionAreaDto> areaList;
}
