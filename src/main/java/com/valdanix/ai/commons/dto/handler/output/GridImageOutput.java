/*
 * Image result for grid analysis; its result list satisfies GridOutput, so grid results read
 * generically.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.GridResultDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class GridImageOutput extends ImageOutput implements GridOutput {
    private List<GridResultDto> resultList;
}
