/*
 * Holds one string setting, with accessors generated by Lombok @Data.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

@Data
public class PictureClassUrlConfig {

    /**
     * Stays null until the generated setter assigns it.
     */
    private String  findAll;
}
