package com.valdanix.ai.mts.config.url;

import lombok.Data;

/**
 * 算法管理url
 */
@Data
public class HandlerUrlConfig {
    /**
     * 查询所有算法
     */
    private String  findAll;
    /**
     * 根据树节点id查询算法列表
     */
    private String  findByTreeId;
}
