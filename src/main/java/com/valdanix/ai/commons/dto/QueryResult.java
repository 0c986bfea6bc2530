/*
 * Holds one page of records with the total count across all pages; rowCount is a primitive long,
 * so it defaults to 0.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

/**
 * 分页查询结果
 */
@Data
public class QueryResult<T> {
    /**
     * 当前页记录
     */
    private List<T> items;

    /**
     * 总记录数
     */
    private long rowCount;

    public QueryResult() {
    }

    public QueryResult(List<T> items, long rowCount) {
        this.items = items;
        this.rowCount = rowCount;
    }
}
