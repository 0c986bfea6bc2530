/*
 * Data-recognition handler configuration that groups parameters, push settings and a formula
 * filter for multiple return values, with Lombok-generated accessors.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class DataRecognizeConfig implements IHandlerConfig {
    @ApiModelProperty("参数")
    private DataRecognizeParamConfig param;
    @ApiModelProperty("推送设置")
    private DataRecognizePublishConfig publishConfig;
    @ApiModelProperty("多返回值公式过滤过滤设置")
    private FormulaFilterConfig formulaFilterConfig;
}
