/*
 * Evaluates a list of arithmetic formulas over recognised values and optional parameter values,
 * then judges the results against per-formula bounds. isValidFormulaConfig is meant to pass first,
 * because the other methods unbox paramSize and andAll and read dataListConfig without null
 * checks. getFormulaValLists cuts the values into full groups and sends each group through
 * getFormulaValList. That method maps each value to a numbered variable name and evaluates every
 * formula with Spring Expression Language against that map. match then combines the per-formula
 * range checks with AND or OR, and getFormulaDtoList pairs each formula with its value for output.
 */
package com.valdanix.ai.mts.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.FormulaDto;
import com.valdanix.ai.commons.dto.handler.config.FormulaConfig;
import com.valdanix.ai.commons.dto.handler.config.FormulaFilterConfig;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * 数据识别的公式过滤.
 * 识别值第 N 个(从 1 起)在公式里写作 dataListConfig.paramName + N (如 data1), 参数值 paramValList 第 N 个写作
 * paramListConfig.paramName + N (如 param1). 公式是算术表达式(+ - * / % ^ 括号), 如 "(data1 - data2) * param1".
 * 整数常量之间按整数计算(1/2 为 0, 应写 1.0/2); 只能引用这些变量, 不能调用方法或类型.
 * 识别值多于 dataListConfig.paramSize 时, 按每 paramSize 个一组重复计算公式.
 * 每个公式的值在 [lowValue, highValue] 内(含边界, null 不限)为满足; andAll 为 true 要求全部满足, 否则一个即可.
 */
public class FormulaResultUtil {

    private static final Logger log = LoggerFactory.getLogger(FormulaResultUtil.class);

    /**
     * One parser serves every call; each formula string is parsed again on every evaluation and
     * nothing is cached.
     */
    private static final ExpressionParser PARSER = new SpelExpressionParser();

    /**
     * 公式、且/或、识别数据名和个数都有, 参数名有时参数值个数要等于参数个数
     */
    public static boolean isValidFormulaConfig(FormulaFilterConfig config) {
        if (config == null || config.getAndAll() == null || CollectionUtils.isEmpty(config.getFormulaList())) {
            return false;
        }
        // A single null or blank formula rejects the whole config rather than being skipped.
        if (config.getFormulaList().stream().anyMatch(f -> f == null || StringUtils.isBlank(f.getFormulaString()))) {
            return false;
        }
        if (!isValidParamListConfig(config.getDataListConfig())) {
            return false;
        }
        FormulaFilterConfig.ParamListConfig paramListConfig = config.getParamListConfig();
        // Parameters are optional: without this config, paramValList is never read and formulas
        // can only use data variables.
        if (paramListConfig == null) {
            return true;
        }
        // The value count must equal paramSize exactly; paramSize 2 with one value fails, as does
        // a null list.
        return isValidParamListConfig(paramListConfig)
                && config.getParamValList() != null
                && config.getParamValList().size() == paramListConfig.getParamSize();
    }

    private static boolean isValidParamListConfig(FormulaFilterConfig.ParamListConfig paramListConfig) {
        // A null paramSize returns false here before the comparison could unbox it.
        return paramListConfig != null && StringUtils.isNotBlank(paramListConfig.getParamName())
                && paramListConfig.getParamSize() != null && paramListConfig.getParamSize() > 0;
    }

    /**
     * 识别值多于一组(paramSize 个)时, 公式要按组重复计算
     */
    public static boolean needRepeatFormula(FormulaFilterConfig config, List<Double> dataValList) {
        // Strictly greater: with paramSize 3, three values give false and four give true, although
        // four still yield only one full group.
        return dataValList.size() > config.getDataListConfig().getParamSize();
    }

    /**
     * 识别值按每 paramSize 个分组(不足一组的尾部舍去), 每组计算一次全部公式
     */
    public static List<List<Double>> getFormulaValLists(FormulaFilterConfig config, List<Double> dataValList) {
        int paramSize = config.getDataListConfig().getParamSize();
        // Lists.partition gives consecutive views, and the last may be shorter. Example: seven
        // values with paramSize 3 give [v1..v3], [v4..v6], [v7]; the filter drops [v7], so two
        // result lists come back. Fewer than paramSize values give an empty list.
        return Lists.partition(dataValList, paramSize).stream()
                .filter(group -> group.size() == paramSize)
                .map(group -> getFormulaValList(config, group))
                .collect(Collectors.toList());
    }

    /**
     * 计算全部公式, 结果与 formulaList 一一对应; 算不出的公式(如缺少识别值)结果为 null
     */
    public static List<Double> getFormulaValList(FormulaFilterConfig config, List<Double> dataValList) {
        Map<String, Double> variables = Maps.newHashMap();
        putVariables(variables, config.getDataListConfig(), dataValList);
        // Parameters go in after data, so if both configs use the same name the parameter value
        // replaces the data value under that key.
        putVariables(variables, config.getParamListConfig(), config.getParamValList());
        // MapAccessor resolves an identifier such as data1 to variables.get("data1"). A name not
        // in the map cannot be read, so evaluation throws and the catch below turns that into
        // null.
        EvaluationContext context = SimpleEvaluationContext.forPropertyAccessors(new MapAccessor())
                .withRootObject(variables).build();

        List<Double> formulaValList = Lists.newArrayList();
        for (FormulaConfig formula : config.getFormulaList()) {
            Double val = null;
            try {
                // Integer arithmetic yields an Integer and mixed arithmetic a Double; both become
                // double here, so "7/2" gives 3.0. A double division by zero gives Infinity or NaN
                // rather than an exception, and isInRange rejects NaN.
                Number number = PARSER.parseExpression(formula.getFormulaString()).getValue(context, Number.class);
                val = number == null ? null : number.doubleValue();
            } catch (Exception e) {
                // Parse and evaluation errors are logged with the variable map and leave null in
                // this slot, so the list keeps one entry per formula and later formulas still run.
                log.error("formula[{}] evaluate failed, variables{}: {}", formula.getFormulaString(), variables, e.getMessage());
            }
            formulaValList.add(val);
        }
        return formulaValList;
    }

    private static void putVariables(Map<String, Double> variables, FormulaFilterConfig.ParamListConfig paramListConfig, List<Double> valList) {
        // A missing config or value list adds no variables; formulas that use them then fail and
        // yield null.
        if (paramListConfig == null || valList == null) {
            return;
        }
        for (int i = 0; i < valList.size(); i++) {
            // Indexes start at 1: name "data" with values [4.0, 2.5] gives data1=4.0 and
            // data2=2.5. A null element is stored as a null value.
            variables.put(paramListConfig.getParamName() + (i + 1), valList.get(i));
        }
    }

    /**
     * 公式结果是否满足阈值(且/或)
     */
    public static boolean match(FormulaFilterConfig config, List<Double> formulaValList) {
        // No results means no match, even with andAll true.
        if (CollectionUtils.isEmpty(formulaValList)) {
            return false;
        }
        List<FormulaConfig> formulaList = config.getFormulaList();
        for (int i = 0; i < formulaList.size(); i++) {
            // The loop runs over formulas, not results; a formula with no result at its index
            // counts as out of range.
            boolean inRange = i < formulaValList.size() && isInRange(formulaList.get(i), formulaValList.get(i));
            // AND stops at the first failure and OR at the first success. Example: ranges [0,10]
            // and [5,none] with values [3.0, 4.0] give false under AND (4.0 < 5) and true under OR
            // (3.0 fits the first).
            if (config.getAndAll() && !inRange) {
                return false;
            }
            if (!config.getAndAll() && inRange) {
                return true;
            }
        }
        // Reaching here means AND saw no failure (true) or OR saw no success (false).
        return config.getAndAll();
    }

    private static boolean isInRange(FormulaConfig formula, Double val) {
        // Null and NaN fail even when both bounds are null.
        if (val == null || val.isNaN()) {
            return false;
        }
        if (formula.getLowValue() != null && val < formula.getLowValue()) {
            return false;
        }
        // Both bounds are inclusive: with low 1.0 and high 2.0, the value 2.0 passes and 2.01
        // fails.
        return formula.getHighValue() == null || val <= formula.getHighValue();
    }

    /**
     * 公式详情: 名称、公式、阈值和计算值
     */
    public static List<FormulaDto> getFormulaDtoList(FormulaFilterConfig config, List<Double> formulaValList) {
        List<FormulaDto> list = Lists.newArrayList();
        List<FormulaConfig> formulaList = config.getFormulaList();
        for (int i = 0; i < formulaList.size(); i++) {
            FormulaDto dto = new FormulaDto();
            dto.setName(formulaList.get(i).getName());
            dto.setFormulaString(formulaList.get(i).getFormulaString());
            dto.setLowValue(formulaList.get(i).getLowValue());
            dto.setHighValue(formulaList.get(i).getHighValue());
            // Missing results become null, so there is one DTO per formula; formulaValList itself
            // must not be null.
            dto.setVal(i < formulaValList.size() ? formulaValList.get(i) : null);
            list.add(dto);
        }
        return list;
    }
}
