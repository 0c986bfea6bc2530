/*
 * One sort instruction: a field code and a direction. The setter accepts only asc or desc in any
 * letter case and throws otherwise, but the builder and the all-args constructor assign the fields
 * directly and skip that check.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * @description 排序条件
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SortInfo {

    /**
     * 排序字段
     */
    private String code;

    /**
     * 排序条件
     */
    private String sort;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        if(!"asc".equalsIgnoreCase(sort) && !"desc".equalsIgnoreCase(sort)){
            throw new RuntimeException("sort condition error");
        }
        this.sort = sort;
    }

    @Override
    public String toString() {
        return "SortInfo{" +
                "code='" + code + '\'' +
                ", sort='" + sort + '\'' +
                '}';
    }

    /**
     * DESC and ASC hold the lowercase direction strings that the setter accepts.
     */
    public static final String DESC = "desc";

    public static final String ASC = "asc";
}
