/*
 * Carries the tenant, model and model-sign identifiers for a load request. It is built through
 * builder(), because @Builder leaves the class with no no-args constructor.
 */
package com.valdanix.ai.commons.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LoadAiVideoRequestDto {

    private String tenantId;
    private String modelId;
    private String modelSignId;

    /**
     * Lombok does not generate an accessor that is already written by hand, so these explicit
     * methods are the ones in effect.
     */
    public String getTenantId() {
        return tenantId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelSignId() {
        return modelSignId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setModelSignId(String modelSignId) {
        this.modelSignId = modelSignId;
    }
}
