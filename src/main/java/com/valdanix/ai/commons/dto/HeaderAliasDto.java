/*
 * Pairs an export field name with the header text shown for it.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 导出表头: 字段名及其显示名称
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class HeaderAliasDto {
    private String name;
    private String alias;
}
