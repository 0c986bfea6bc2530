/*
 * Holds one string setting, with accessors generated by Lombok @Data.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

@Data
public class VideFileProcessConfig {

    /**
     * 更新文件的切割状态
     */
    private String  updateProcess;
}
