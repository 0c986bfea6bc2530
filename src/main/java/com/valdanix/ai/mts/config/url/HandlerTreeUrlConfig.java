package com.valdanix.ai.mts.config.url;

import lombok.Data;

/**
 * 算法树配置相关的路径
 */
@Data
public class HandlerTreeUrlConfig {
    /**
     *查询全部算法树
     */
    private String  findAll;

}
