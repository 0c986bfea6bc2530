/*
 * Names one expected result type for a picture category by code and display name.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 图片种类的预期结果类型
 */
@Data
public class PicturePredictDto {
    @ApiModelProperty("编码")
    private String code;

    @ApiModelProperty("名称")
    private String name;
}
