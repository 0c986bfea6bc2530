package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

/**
 * 模型转换Base上传文件Dto
 *
 */
@Data
public class Base64FileUploadDto {

    /**
     * 文件唯一标识
     */
    private String fileId;
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 文件base64内容
     */
    private String base64Str;
    /**
     * AI模型对应识别的目标
     */
    private List<String> specifications;
    /**
     * 租户code
     */
    private String tenantId;

    /**
     * 是否oss存储
     */
    private Boolean isOss;

    /**
     * 是否base64转换
     */
    private Boolean isBase;
}
