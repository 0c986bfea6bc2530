package com.valdanix.ai.commons.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文字识别结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class OcrDetectionObj extends DetectedObj {
    /**
     * 识别出的车牌号
     */
    private String carNumber;
}
