/*
 * Holds one string setting; Lombok @Data generates its getter and setter.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

@Data
public class ViolationUrlConfig {
    /**
     * 查询待调试的检测类型
     */
    private  String  findEnabled;
}
