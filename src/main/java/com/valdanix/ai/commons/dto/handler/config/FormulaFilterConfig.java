/*
 * Lombok data holder that groups formulas with descriptors for data and parameters, plus a list of
 * parameter values and a flag that joins formulas by AND or OR.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class FormulaFilterConfig {

    @ApiModelProperty(value = "公式识别数据配置")
    private ParamListConfig dataListConfig;

    @ApiModelProperty(value = "公式参数配置")
    private ParamListConfig paramListConfig;

    @ApiModelProperty(value = "公式参数列表")
    private List<Double> paramValList;

    @ApiModelProperty(value = "公式列表")
    private List<FormulaConfig> formulaList;

    /**
     * The flag is a boxed Boolean, so it can be null as well as true or false.
     */
    @ApiModelProperty(value = "true - 且; false - 或")
    private Boolean andAll;


    @Data
    public static class ParamListConfig {

        /**
         * By the annotation note, the N-th parameter appears in a formula as this name followed by
         * N, for example data1 when the name is data.
         */
        @ApiModelProperty(value = "参数名", example = "data", notes = "第N个参数在公式里的表示为dataN")
        private String paramName;

        @ApiModelProperty(value = "参数应有个数", notes = "用于检查参数个数是否符合")
        private Integer paramSize;
    }
}
