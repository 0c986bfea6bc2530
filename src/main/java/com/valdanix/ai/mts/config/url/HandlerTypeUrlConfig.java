/*
 * Holds one string setting, with accessors and equality generated by Lombok @Data.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

@Data
public class HandlerTypeUrlConfig {
    /**
     * 查询全部算法类型
     */
    private String findAll;

}
