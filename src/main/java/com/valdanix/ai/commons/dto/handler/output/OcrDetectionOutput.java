/*
 * Carries the OCR results for one image, each with a recognised plate number, alongside the
 * detection areas.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.OcrDetectionObj;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * OCR（车牌）检测输出
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OcrDetectionOutput extends ImageOutput {
    private List<OcrDetectionObj> resultList;
    private List<DetectionAreaDto> areaList;
}
