/*
 * Checks PredictResultUtil's filter on prediction scores. A config is a list of rules, each a code
 * with optional low and high bounds, and andAll combines the rules. match tests a map from score
 * keys to values against the config.
 */
package com.valdanix.ai.mts.util;

import com.google.common.collect.ImmutableMap;
import com.valdanix.ai.commons.dto.handler.config.PredictConfig;
import com.valdanix.ai.commons.dto.handler.config.PredictFilterConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class PredictResultUtilTest {

    /** A in [0.5, ∞), B in [0, 0.3] */
    private static PredictFilterConfig config(Boolean andAll) {
        PredictFilterConfig config = new PredictFilterConfig();
        config.setConfigList(Arrays.asList(rule("A", 0.5, null), rule("B", 0D, 0.3)));
        config.setAndAll(andAll);
        return config;
    }

    private static PredictConfig rule(String code, Double low, Double high) {
        PredictConfig c = new PredictConfig();
        c.setCode(code);
        c.setLowValue(low);
        c.setHighValue(high);
        return c;
    }

    @Test
    void validConfigNeedsRulesAndAndAll() {
        assertThat(PredictResultUtil.isValidPredictConfig(config(true))).isTrue();
        // A null andAll fails validation even with rules present.
        assertThat(PredictResultUtil.isValidPredictConfig(config(null))).isFalse();
        PredictFilterConfig noRules = config(true);
        noRules.setConfigList(Collections.emptyList());
        // An empty rule list is invalid.
        assertThat(PredictResultUtil.isValidPredictConfig(noRules)).isFalse();
    }

    @Test
    void rulesMatchExactOrPrefixKeysWithInclusiveBounds() {
        // Key B_x matches rule B by prefix; A at 0.5 and B_x at 0.3 sit exactly on their bounds,
        // which count as inside.
        Map<String, Double> both = ImmutableMap.of("A", 0.5, "B_x", 0.3);
        assertThat(PredictResultUtil.match(config(true), both)).isTrue();

        Map<String, Double> onlyA = ImmutableMap.of("A", 0.7, "B", 0.31);
        // B at 0.31 is just above 0.3, so AND fails while OR passes on A at 0.7.
        assertThat(PredictResultUtil.match(config(true), onlyA)).isFalse();
        assertThat(PredictResultUtil.match(config(false), onlyA)).isTrue();

        Map<String, Double> none = ImmutableMap.of("A", 0.49, "C", 0.1);
        // A at 0.49 is just below 0.5 and C matches no rule, so no rule passes.
        assertThat(PredictResultUtil.match(config(false), none)).isFalse();
        // An empty map matches no rule, so AND gives false rather than passing vacuously.
        assertThat(PredictResultUtil.match(config(true), Collections.emptyMap())).isFalse();
    }
}
