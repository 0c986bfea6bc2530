/*
 * Grid dimensions, kept package-private so only classes in this package can reference it.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
class GridCount{
    public GridCount() {
    }

    @ApiModelProperty("多少列")
    private Integer columnCount;
    @ApiModelProperty("多少行")
    private Integer rowCount;
}
