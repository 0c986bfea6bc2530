/*
 * Image result for data recognition, holding recognized values, formula-derived values, push codes
 * and the formula configurations used.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.google.common.collect.Lists;
import com.valdanix.ai.commons.dto.handler.config.FormulaConfig;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class DataRecognizeOutput extends ImageOutput {
    private List<Double> dataValList;
    private List<Double> formulaValList;
    /**
     * Starts as an empty list, so codes can be added without a null check unless a setter replaces
     * it.
     */
    private List<String> pushCodeList = Lists.newArrayList();
    private List<FormulaConfig> formulaList;
}
