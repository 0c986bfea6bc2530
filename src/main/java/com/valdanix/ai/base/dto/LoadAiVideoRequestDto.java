/*
 * Request payload naming a tenant, a model and a model tag, built through the Lombok builder.
 */
package com.valdanix.ai.base.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LoadAiVideoRequestDto {
    /**
     * 区域id
     */
    private String tenantId;

    /**
     * 模型id
     */
    private String modelId;

    /**
     * 模型标签id
     */
    private String modelSignId;

}
