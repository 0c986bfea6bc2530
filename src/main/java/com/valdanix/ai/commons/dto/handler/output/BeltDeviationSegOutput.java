/*
 * Belt deviation image output with deviation, torn edges, left and right offsets and a narrowing
 * threshold, all nullable doubles.
 */
package com.valdanix.ai.commons.dto.handler.output;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 皮带机跑偏输出
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BeltDeviationSegOutput extends ImageOutput {

    private Double deviation;

    private Double tornEdges;

    private Double leftOffset;

    private Double rightOffset;

    private Double narrowingThreshold;

}
