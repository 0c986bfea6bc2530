/*
 * Groups the three parts of a belt deviation recognition handler setting: geometry parameters,
 * deviation and torn-edge thresholds, and publish settings. Implementing IHandlerConfig and
 * IPublish lets it be passed wherever those types are expected. equals and hashCode delegate to
 * the nested objects, so two configs match only when all three parts match by their own equals.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;

/**
 * 皮带跑偏识别配置信息
 *
 */
public class BeltDeviationRecognizeConfig implements IHandlerConfig, IPublish {

	@ApiModelProperty(value = "参数配置")
	private BeltDeviationParamConfig param;

	@ApiModelProperty(value = "跑偏配置/撕边配置")
	private BeltDeviationConfig beltDeviationConfig;

	@ApiModelProperty(value = "推送设置")
	private PublishConfig publishConfig;

	public BeltDeviationParamConfig getParam() {
		return param;
	}

	public BeltDeviationConfig getBeltDeviationConfig() {
		return beltDeviationConfig;
	}

	@Override
	public PublishConfig getPublishConfig() {
		return publishConfig;
	}

	public void setParam(BeltDeviationParamConfig param) {
		this.param = param;
	}

	public void setBeltDeviationConfig(BeltDeviationConfig beltDeviationConfig) {
		this.beltDeviationConfig = beltDeviationConfig;
	}

	public void setPublishConfig(PublishConfig publishConfig) {
		this.publishConfig = publishConfig;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof BeltDeviationRecognizeConfig))
			return false;
		BeltDeviationRecognizeConfig other = (BeltDeviationRecognizeConfig) o;
		if (!other.canEqual(this))
			return false;
		Object this$param = this.getParam();
		Object other$param = other.getParam();
		// Nested comparison runs BeltDeviationParamConfig.equals, which checks the area list and
		// channel id too, not just identity.
		if (this$param == null ? other$param != null : !this$param.equals(other$param))
			return false;
		Object this$beltDeviationConfig = this.getBeltDeviationConfig();
		Object other$beltDeviationConfig = other.getBeltDeviationConfig();
		if (this$beltDeviationConfig == null ? other$beltDeviationConfig != null
				: !this$beltDeviationConfig.equals(other$beltDeviationConfig))
			return false;
		Object this$publishConfig = this.getPublishConfig();
		Object other$publishConfig = other.getPublishConfig();
		if (this$publishConfig == null ? other$publishConfig != null
				: !this$publishConfig.equals(other$publishConfig))
			return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof BeltDeviationRecognizeConfig;
	}

	@Override
	public int hashCode() {
		// Each part's own hashCode feeds the 59/43 fold; with all three parts null the steps are
		// 1*59+43 = 102, then 102*59+43 = 6061, then 6061*59+43 = 357642.
		int PRIME = 59;
		int result = 1;
		Object $param = this.getParam();
		result = result * PRIME + ($param == null ? 43 : $param.hashCode());
		Object $beltDeviationConfig = this.getBeltDeviationConfig();
		result = result * PRIME + ($beltDeviationConfig == null ? 43 : $beltDeviationConfig.hashCode());
		Object $publishConfig = this.getPublishConfig();
		result = result * PRIME + ($publishConfig == null ? 43 : $publishConfig.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Nested parts print through their own toString, so the output shows every field of the
		// inner configs.
		return "BeltDeviationRecognizeConfig(param=" + this.getParam() + ", beltDeviationConfig="
				+ this.getBeltDeviationConfig() + ", publishConfig=" + this.getPublishConfig() + ")";
	}
}
