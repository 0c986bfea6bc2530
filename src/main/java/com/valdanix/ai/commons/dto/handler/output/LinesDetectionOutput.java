/*
 * Carries the straight lines detected in one image as an image output for the handler tree.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.StraightLineDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 直线检测输出
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LinesDetectionOutput extends ImageOutput {

    private List<StraightLineDto> lines;

}
