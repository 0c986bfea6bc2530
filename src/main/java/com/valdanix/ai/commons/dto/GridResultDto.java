/*
 * Pairs a label with a count; the count is an Integer, so it may be null.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 网格化结果: 标签及其数量
 */
@Data
public class GridResultDto {
    private String label;
    private Integer count;
}
