/*
 * One configured entry: a violation code and its comma-separated label string, which
 * PublishOppositeConfig splits into a set.
 */
package com.valdanix.ai.mts.config.publish.opposite;

import lombok.Data;

@Data
public class ViolationOppositeConfig {

    private String violationCode;

    private String labels;
}
