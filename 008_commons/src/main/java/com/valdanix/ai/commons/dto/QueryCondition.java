/*
 * Bundles a filter list, a sort list and paging numbers into one query description, with Lombok
 * getters and setters.
 */
package com.valdanix.ai.commons.dto;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 筛选条件
 */

@Getter
@Setter
public class QueryCondition {

    /**
     * 筛选属性
     */
    private List<Condition> filterPropertyMap = new ArrayList<>();

    /**
     * 排序条件
     */
    private List<SortInfo> sortValueMap = new ArrayList<>();

    /**
     * 分页页号
     */
    private Integer pageIndex;

    /**
     * 分页大小
     */
    private Integer pageSize;

    /**
     * Both lists start empty rather than null, so callers can add conditions at once, while page
     * index and size stay null until set.
     */
    public QueryCondition() {
    }

    /**
     * Stores the given lists as passed, without copying them, so a null argument replaces the
     * empty default with null.
     */
    public QueryCondition(List<Condition> filterPropertyMap, List<SortInfo> sortValueMap, Integer pageIndex, Integer pageSize) {
        this.filterPropertyMap = filterPropertyMap;
        this.sortValueMap = sortValueMap;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    @Override
    public String toString() {
        // The lists print through their elements' own toString, so a SortInfo appears as its code
        // and sort.
        return "QueryCondition{" +
                "filterPropertyMap=" + filterPropertyMap +
                ", sortValueMap=" + sortValueMap +
                ", pageIndex=" + pageIndex +
                ", pageSize=" + pageSize +
                '}';
    }
}
