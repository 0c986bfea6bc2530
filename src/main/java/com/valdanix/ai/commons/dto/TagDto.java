/*
 * Describes one tag on a picture: identifiers, key, name and region box.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("标签")
public class TagDto {
    private String id;
    @ApiModelProperty("标签id")
    private String signId;
    @ApiModelProperty("标签key")
    private String signKey;
    @ApiModelProperty("标签名称")
    private String signName;
    /**
     * Edges in order left, top, right, bottom; for example [10, 20, 110, 70] spans 100 wide and 50
     * high.
     */
    @ApiModelProperty("区域 [左，上，右，下]")
    private int[] box;
}
