/*
 * Image result for foreign-object detection, exposing its ratio labels through
 * RatioDetectionOutput.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.RatioLabelResultDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class ForeignDetectionOutput extends ImageOutput implements RatioDetectionOutput {
    private List<RatioLabelResultDto> ratioLabelList;
    private Boolean push;
    /**
     * As a wrapper Boolean, Lombok names its accessors getIsOnOre and setIsOnOre.
     */
    private Boolean isOnOre;
    private String foreignArea;
    private Double areaRatio;
}
