/*
 * Export result: a flag for downloading in the background and a message for the caller.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 导出结果
 */
@Data
public class ExportDto {
    /**
     * 是否在后台导出
     */
    private boolean backendDownload;
    private String msg;
}
