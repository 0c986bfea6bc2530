package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

/**
 * 报表数据
 */
@Data
public class ReportCommonDataDto<T> {
    /**
     * 报表行
     */
    private List<T> data;
    /**
     * 合计
     */
    private long total;
}
