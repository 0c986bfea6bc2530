/*
 * Swagger-documented handler data holder that adds a single BeltLBSConfig to the fields inherited
 * from HandlerDto and hands it out through the IHandlerDtoConfig getter. Equality, hashing and the
 * string form all read that config through getConfig, so the config is the only state they take
 * into account.
 */
package com.valdanix.ai.commons.dto.handler;

import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.handler.config.BeltLBSConfig;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "皮带承载面")
public class BeltLBSHandlerDto extends HandlerDto implements IHandlerDtoConfig<BeltLBSConfig> {

    @ApiModelProperty(value = "具体配置")
    private BeltLBSConfig config;

    @Override
    public BeltLBSConfig getConfig() {
        return config;
    }

    public void setConfig(BeltLBSConfig config) {
        this.config = config;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof BeltLBSHandlerDto)) return false;
        BeltLBSHandlerDto other = (BeltLBSHandlerDto) o;
        // Consulting the other side's canEqual keeps equality symmetric: a subclass that narrows
        // canEqual is refused whichever object equals is called on.
        if (!other.canEqual(this)) return false;
        // Fields inherited from HandlerDto are not compared here, so two handlers that differ only
        // in those fields count as equal.
        Object this$config = this.getConfig();
        Object other$config = other.getConfig();
        if (this$config == null ? other$config != null : !this$config.equals(other$config)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof BeltLBSHandlerDto;
    }

    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $config = this.getConfig();
        // A null config contributes 43, giving 1 * 59 + 43 = 102, so every null-config instance
        // hashes to 102, in line with equals treating them as equal.
        result = result * PRIME + ($config == null ? 43 : $config.hashCode());
        return result;
    }

    public String toString() {
        return "BeltLBSHandlerDto(config=" + this.getConfig() + ")";
    }
}
