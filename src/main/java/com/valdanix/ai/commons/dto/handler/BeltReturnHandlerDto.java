/*
 * Swagger-documented handler data holder that adds a single BeltReturnConfig to the fields
 * inherited from HandlerDto and exposes it through the IHandlerDtoConfig getter. Equality, hashing
 * and toString all go through getConfig, so only the config decides whether two instances match.
 */
package com.valdanix.ai.commons.dto.handler;

import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.BeltReturnConfig;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "皮带回程面")
public class BeltReturnHandlerDto extends HandlerDto implements IHandlerDtoConfig<BeltReturnConfig>  {

    @ApiModelProperty(value = "具体配置")
    private BeltReturnConfig config;

    @Override
    public BeltReturnConfig getConfig() {
        return config;
    }

    public void setConfig(BeltReturnConfig config) {
        this.config = config;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BeltReturnHandlerDto)) return false;
        BeltReturnHandlerDto other = (BeltReturnHandlerDto) o;
        // The reverse canEqual check stops a subclass that overrides canEqual from being equal in
        // one direction but not the other.
        if (!other.canEqual(this)) return false;
        // Only the config is compared; any state held by the HandlerDto superclass is ignored, so
        // handlers differing only there are equal.
        Object this$config = this.getConfig();
        Object other$config = other.getConfig();
        if (this$config == null ? other$config != null : !this$config.equals(other$config)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof BeltReturnHandlerDto;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $config = this.getConfig();
        // Consistent with equals: equal configs give equal hashes, and a null config always yields
        // 1 * 59 + 43 = 102.
        result = result * PRIME + ($config == null ? 43 : $config.hashCode());
        return result;
    }

    public String toString() {
        return "BeltReturnHandlerDto(config=" + this.getConfig() + ")";
    }
}
