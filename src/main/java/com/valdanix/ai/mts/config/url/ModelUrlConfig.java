/*
 * Holds one string setting; Lombok @Data generates its getter and setter.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

@Data
public class ModelUrlConfig {
    /**
     * Stays null until the generated setter assigns it.
     */
    private String findById;
}
