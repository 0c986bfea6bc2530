/*
 * Image output carrying a list of contours; Lombok generates accessors, equality and toString over
 * them and the inherited fields.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.ContourDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 划线检测观察点输出
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ContoursDetectionOutput extends ImageOutput {

    private List<ContourDto> contours;

}
