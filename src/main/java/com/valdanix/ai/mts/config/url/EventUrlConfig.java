/*
 * Holds one string setting; Lombok @Data generates its getter, setter, equals and toString.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

@Data
public class EventUrlConfig {
    private String simulateMineEvent;
}
