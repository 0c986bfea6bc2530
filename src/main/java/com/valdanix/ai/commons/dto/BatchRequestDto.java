package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 批量模型识别请求
 *
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class BatchRequestDto {

    /**
     * 图片数组
     */
    private List<byte[]> imageBytes;

    /**
     * 模型code
     */
    private String modelCode;
}
