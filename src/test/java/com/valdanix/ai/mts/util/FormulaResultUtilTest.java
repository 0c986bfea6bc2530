/*
 * Tests FormulaResultUtil's formula filter on one shared config shape: two numbered data
 * variables, one parameter fixed at 10, and two bounded formulas. The tests cover config
 * validation, evaluating the formulas over one or several groups of data values, pairing the
 * values with FormulaDto, and checking the values against the bounds with AND or OR. Each test
 * calls config(andAll) for a fresh object, so a test that changes a field cannot affect another
 * test.
 */
package com.valdanix.ai.mts.util;

import com.valdanix.ai.commons.dto.FormulaDto;
import com.valdanix.ai.commons.dto.handler.config.FormulaConfig;
import com.valdanix.ai.commons.dto.handler.config.FormulaFilterConfig;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

class FormulaResultUtilTest {

    /** data1..data2 per group, param1 = 10; f1 = (data1 - data2) * param1 in [0, 30], f2 = data1 + data2 >= 10 */
    private static FormulaFilterConfig config(Boolean andAll) {
        FormulaFilterConfig config = new FormulaFilterConfig();
        config.setDataListConfig(paramList("data", 2));
        config.setParamListConfig(paramList("param", 1));
        // One value per declared param; a list of another length makes the config invalid, as
        // paramCountWrong shows.
        config.setParamValList(Arrays.asList(10D));
        // A null bound leaves that side open, so sum has no upper limit.
        config.setFormulaList(Arrays.asList(formula("diff", "(data1 - data2) * param1", 0D, 30D),
                formula("sum", "data1 + data2", 10D, null)));
        // True requires every formula to be in range and false requires any one; null makes the
        // config invalid.
        config.setAndAll(andAll);
        return config;
    }

    private static FormulaFilterConfig.ParamListConfig paramList(String name, int size) {
        FormulaFilterConfig.ParamListConfig c = new FormulaFilterConfig.ParamListConfig();
        c.setParamName(name);
        c.setParamSize(size);
        return c;
    }

    private static FormulaConfig formula(String name, String formula, Double low, Double high) {
        FormulaConfig c = new FormulaConfig();
        c.setName(name);
        c.setFormulaString(formula);
        c.setLowValue(low);
        c.setHighValue(high);
        return c;
    }

    @Test
    void validConfigNeedsFormulasAndAllDataNameAndMatchingParamCount() {
        assertThat(FormulaResultUtil.isValidFormulaConfig(config(true))).isTrue();
        // A null andAll alone fails validation, though formulas and data are set.
        assertThat(FormulaResultUtil.isValidFormulaConfig(config(null))).isFalse();
        FormulaFilterConfig noData = config(true);
        noData.setDataListConfig(null);
        assertThat(FormulaResultUtil.isValidFormulaConfig(noData)).isFalse();
        FormulaFilterConfig paramCountWrong = config(true);
        paramCountWrong.setParamValList(Arrays.asList(1D, 2D));
        // Two values for the single declared param is a count mismatch.
        assertThat(FormulaResultUtil.isValidFormulaConfig(paramCountWrong)).isFalse();
        FormulaFilterConfig noParams = config(true);
        // Without a param list the config still passes, so params are optional while the data list
        // is required.
        noParams.setParamListConfig(null);
        assertThat(FormulaResultUtil.isValidFormulaConfig(noParams)).isTrue();
    }

    @Test
    void formulasAreEvaluatedWithNumberedDataAndParams() {
        FormulaFilterConfig config = config(true);
        // With data1 = 5 and data2 = 2, diff is (5 - 2) * 10 = 30 and sum is 5 + 2 = 7, returned
        // in formula order.
        List<Double> vals = FormulaResultUtil.getFormulaValList(config, Arrays.asList(5D, 2D));
        assertThat(vals).containsExactly(30D, 7D);

        // a missing value gives null for every formula using it
        assertThat(FormulaResultUtil.getFormulaValList(config, Arrays.asList(5D))).containsExactly(null, null);

        // The DTOs pair each formula with the value at its position and carry its bounds along.
        List<FormulaDto> dtos = FormulaResultUtil.getFormulaDtoList(config, vals);
        assertThat(dtos).extracting(FormulaDto::getName, FormulaDto::getVal, FormulaDto::getLowValue)
                .containsExactly(tuple("diff", 30D, 0D), tuple("sum", 7D, 10D));
    }

    @Test
    void valuesBeyondOneGroupRepeatTheFormulasPerGroup() {
        FormulaFilterConfig config = config(true);
        // Two values fill exactly one group and need no repeat; five values span more than one.
        assertThat(FormulaResultUtil.needRepeatFormula(config, Arrays.asList(5D, 2D))).isFalse();
        List<Double> data = Arrays.asList(5D, 2D, 8D, 6D, 1D);
        // The second group (8, 6) gives (8 - 6) * 10 = 20 and 8 + 6 = 14.
        assertThat(FormulaResultUtil.needRepeatFormula(config, data)).isTrue();
        // groups (5,2) and (8,6); the incomplete tail (1) is dropped
        assertThat(FormulaResultUtil.getFormulaValLists(config, data))
                .containsExactly(Arrays.asList(30D, 7D), Arrays.asList(20D, 14D));
    }

    @Test
    void matchChecksInclusiveBoundsWithAndOr() {
        // (30, 14): both in range, bounds inclusive
        assertThat(FormulaResultUtil.match(config(true), Arrays.asList(30D, 14D))).isTrue();
        // (30, 7): sum below 10
        assertThat(FormulaResultUtil.match(config(true), Arrays.asList(30D, 7D))).isFalse();
        // Under OR, diff at 30 lies within [0, 30], which is enough even though sum at 7 fails.
        assertThat(FormulaResultUtil.match(config(false), Arrays.asList(30D, 7D))).isTrue();
        // 31 exceeds diff's high bound and 7 is below sum's low bound, so neither formula passes.
        assertThat(FormulaResultUtil.match(config(false), Arrays.asList(31D, 7D))).isFalse();
        // Null values never fall within a bound, even under OR.
        assertThat(FormulaResultUtil.match(config(false), Arrays.asList(null, null))).isFalse();
    }
}
