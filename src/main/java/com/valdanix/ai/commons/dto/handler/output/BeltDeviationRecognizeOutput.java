/*
 * Image output that adds deviation and torn-edge values, both nullable doubles, to the inherited
 * image fields.
 */
package com.valdanix.ai.commons.dto.handler.output;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BeltDeviationRecognizeOutput extends ImageOutput {

    private Double deviation;

    private Double tornEdges;

}
