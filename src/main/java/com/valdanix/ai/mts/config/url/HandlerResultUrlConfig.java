package com.valdanix.ai.mts.config.url;

import lombok.Data;

/**
 * 算法处理结果
 */
@Data
public class HandlerResultUrlConfig {
    /**
     * 接收处理结果
     */
    private String receiveRealtime;

}
