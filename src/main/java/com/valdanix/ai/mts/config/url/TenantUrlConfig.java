/*
 * Holds one string setting; Lombok @Data generates its getter and setter.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

/**
 * 租户相关url
 */
@Data
public class TenantUrlConfig {

    /**
     * Stays null until the generated setter assigns it.
     */
    private String  findAll;

}
