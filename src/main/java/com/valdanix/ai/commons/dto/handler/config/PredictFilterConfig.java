/*
 * Groups PredictConfig entries. andAll chooses whether every entry must match or any one is
 * enough.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class PredictFilterConfig
{
    private List<PredictConfig> configList;

    @ApiModelProperty("true - 且; false - 或")
    private Boolean andAll;
}
