/*
 * Lombok @Data adds accessors, equals and hashCode for two result fields beyond ImageOutput.
 */
package com.valdanix.ai.commons.dto.handler.output;

import lombok.Data;

@Data
public class BeltLBSOutput extends ImageOutput {

    private String foreignArea;
    /**
     * Boxed Double, so it stays null until set.
     */
    private Double areaRatio;

}
