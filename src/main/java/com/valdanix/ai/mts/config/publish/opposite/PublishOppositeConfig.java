/*
 * Binds the publish.opposite settings: two IOU thresholds and a list of per-violation entries
 * whose labels arrive as one comma-separated string. getLabels turns that list into a map from
 * violation code to label set on its first call. It keeps the map, so later calls reuse it.
 */
package com.valdanix.ai.mts.config.publish.opposite;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "publish.opposite")
@Data
public class PublishOppositeConfig {

    /**
     * 与其他IOU阈值进行比对，IOU如果大于与之比对的IOU，且与之比对的IOU小于lowValue，则不发布
     */
    private double iou;

    /**
     * 与其他IOU阈值进行比对，IOU如果大于与之比对的IOU，且与之比对的IOU小于lowValue，则不发布
     */
    private double lowValue;

    /**
     * 进行比对的labels配置
     */
    private List<ViolationOppositeConfig> configs;

    private Map<String, Set<String>> byViolationCodeMap;

    public Set<String> getLabels(String violationCode) {
        if (this.byViolationCodeMap == null) {
            Map<String, Set<String>> byViolationCodeMap = Maps.newHashMap();
            // If two entries share a violation code, the later put replaces the earlier set, so
            // only the later labels remain.
            for (ViolationOppositeConfig configItem : configs) {
                byViolationCodeMap.put(configItem.getViolationCode(), Sets.newHashSet());
                // The split does not trim, so "a, b" yields "a" and " b" with a leading space.
                // Repeated labels collapse into one set element.
                String[] labels = configItem.getLabels().split(",");
                for (String label : labels) {
                    byViolationCodeMap.get(configItem.getViolationCode()).add(label);
                }
            }
            this.byViolationCodeMap = byViolationCodeMap;
        }
        // Returns null for a code that no entry names.
        return this.byViolationCodeMap.get(violationCode);
    }

}
