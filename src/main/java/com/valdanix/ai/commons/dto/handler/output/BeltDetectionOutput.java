/*
 * Adds one detected label to an image output from belt detection.
 */
package com.valdanix.ai.commons.dto.handler.output;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 皮带检测输出
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BeltDetectionOutput extends ImageOutput {
    private String label;
}
