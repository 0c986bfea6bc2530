/*
 * Image output carrying a list of cable results; equality includes the inherited ImageOutput
 * fields.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.CableResultDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class CableDetectionOutput extends ImageOutput {

    private List<CableResultDto> cableList;

}
