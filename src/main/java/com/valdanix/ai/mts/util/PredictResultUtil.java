/*
 * Decides whether a map of code-to-confidence scores satisfies a filter config made of per-code
 * ranges. match uses AND or OR combination depending on getAndAll. Each rule is first checked
 * against the exact code key and, if that fails, against any key that starts with the code. match
 * expects a config that passes isValidPredictConfig, because it unboxes getAndAll directly.
 */
package com.valdanix.ai.mts.util;

import com.valdanix.ai.commons.dto.handler.config.PredictConfig;
import com.valdanix.ai.commons.dto.handler.config.PredictFilterConfig;

import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class PredictResultUtil {

    /**
     * Returns true only when the config exists, has at least one rule and has the AND/OR flag set.
     */
    public static boolean isValidPredictConfig(PredictFilterConfig config) {
        if (config == null) {
            return false;
        }

        if (CollectionUtils.isEmpty(config.getConfigList())) {
            return false;
        }

        if (config.getAndAll() == null) {
            return false;
        }

        return true;
    }

    /**
     * 同规则匹配
     */
    public static boolean match(PredictFilterConfig config, Map<String, Double> dataMap) {
        // An empty or null score map never matches, whatever the rules are.
        if (config == null || MapUtils.isEmpty(dataMap)) {
            return false;
        }

        if (config.getAndAll()) {
            return and(config, dataMap);
        } else {
            return or(config, dataMap);
        }
    }

    /**
     * Stops at the first failing rule. Example: rules A in [0.5,1] and B in [0,0.3] with map
     * {A:0.7, B_x:0.2}. A passes on its exact key; B has no exact key, but prefix key B_x at 0.2
     * passes, so the result is true.
     */
    private static boolean and(PredictFilterConfig config, Map<String, Double> dataMap) {
        boolean result = true;
        for (PredictConfig predictConfig : config.getConfigList()) {
            if (!result) {
                break;
            }
            boolean inRange = isConfidenceInRange(predictConfig, dataMap);
            if (!inRange) {
                inRange = isConfidenceInRangeLike(predictConfig, dataMap);
            }
            result &= inRange;
        }
        return result;
    }

    /**
     * Stops at the first passing rule. An empty rule list would yield false here, while the AND
     * path would yield true.
     */
    private static boolean or(PredictFilterConfig config, Map<String, Double> dataMap) {
        boolean result = false;
        for (PredictConfig predictConfig : config.getConfigList()) {
            if (result) {
                break;
            }
            boolean inRange = isConfidenceInRange(predictConfig, dataMap);
            if (!inRange) {
                inRange = isConfidenceInRangeLike(predictConfig, dataMap);
            }
            result |= inRange;
        }
        return result;
    }

    /**
     * Both bounds are inclusive and optional; a null bound leaves that side open. With low 0.5 and
     * high null, a score of 0.5 passes and 0.49 fails.
     */
    private static boolean isConfidenceInRange(PredictConfig predictConfig, Map<String, Double> dataMap) {
        if (MapUtils.isEmpty(dataMap)) {
            return false;
        }

        if (!dataMap.containsKey(predictConfig.getCode())) {
            return false;
        }

        Double confidence = dataMap.get(predictConfig.getCode());
        if (confidence == null) {
            return false;
        }

        if (predictConfig.getLowValue() != null && confidence < predictConfig.getLowValue()) {
            return false;
        }

        if (predictConfig.getHighValue() != null && confidence > predictConfig.getHighValue()) {
            return false;
        }

        return true;
    }

    private static boolean isConfidenceInRangeLike(PredictConfig predictConfig, Map<String, Double> dataMap) {
        if (MapUtils.isEmpty(dataMap)) {
            return false;
        }

        boolean result = false;

        // Any one entry whose key starts with the code and whose score is in range is enough. Map
        // iteration order cannot change the result, because the loop returns on the first hit.
        for (Map.Entry<String, Double> entry : dataMap.entrySet()) {
            if (!entry.getKey().startsWith(predictConfig.getCode())) {
                continue;
            }

            Double confidence = entry.getValue();
            if (confidence == null) {
                continue;
            }

            if (predictConfig.getLowValue() != null && confidence < predictConfig.getLowValue()) {
                continue;
            }

            if (predictConfig.getHighValue() != null && confidence > predictConfig.getHighValue()) {
                continue;
            }

            result = true;
            break;
        }

        return result;
    }

}
