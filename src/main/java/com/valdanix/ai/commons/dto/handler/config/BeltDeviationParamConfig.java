/*
 * Carries the geometry parameters for belt deviation recognition: a list of area configs, a unit
 * in pixels and a unit in centimetres, a belt width and three m/n pairs labelled left, right and
 * centre, plus the channel id and handle name the settings belong to. It is a plain mutable bean
 * with no checks or conversions. equals and hashCode cover all twelve fields, including an
 * element-by-element comparison of the area list through List.equals.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * The numeric fields other than areaList have no access modifier, so classes in this package can
 * read and write them directly and bypass the accessors. Bean introspection derives the property
 * names unit_px, unit_cm and belt_width from the underscore getters.
 */
public class BeltDeviationParamConfig {

	@ApiModelProperty(value = "区域配置列表")
	private List<ParamAreaConfig> areaList;

	@ApiModelProperty(value = "单位像素")
	Double unit_px;

	@ApiModelProperty(value = "单位厘米")
	Double unit_cm;

	@ApiModelProperty(value = "皮带宽度")
	Double belt_width;

	@ApiModelProperty(value = "左边参数m1")
	Double m1;

	@ApiModelProperty(value = "左边参数n1")
	Double n1;

	@ApiModelProperty(value = "右边参数m2")
	Double m2;

	@ApiModelProperty(value = "右边参数n2")
	Double n2;

	@ApiModelProperty(value = "中心位置参数m3")
	Double m3;

	@ApiModelProperty(value = "中心位置参数n3")
	Double n3;

	@ApiModelProperty(value = "通道名称")
	private String channelId;

	@ApiModelProperty(value = "处理树名称")
	private String handleName;

	/**
	 * Returns the stored list itself rather than a copy, so changes a caller makes to it show up
	 * here and alter equals and hashCode.
	 */
	public List<ParamAreaConfig> getAreaList() {
		return areaList;
	}

	public Double getUnit_px() {
		return unit_px;
	}

	public Double getUnit_cm() {
		return unit_cm;
	}

	public Double getBelt_width() {
		return belt_width;
	}

	public Double getM1() {
		return m1;
	}

	public Double getN1() {
		return n1;
	}

	public Double getM2() {
		return m2;
	}

	public Double getN2() {
		return n2;
	}

	public Double getM3() {
		return m3;
	}

	public Double getN3() {
		return n3;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getHandleName() {
		return handleName;
	}

	/**
	 * Keeps the caller's list reference; a null list is accepted and compares equal only to
	 * another null list.
	 */
	public void setAreaList(List<ParamAreaConfig> areaList) {
		this.areaList = areaList;
	}

	public void setUnit_px(Double unit_px) {
		this.unit_px = unit_px;
	}

	public void setUnit_cm(Double unit_cm) {
		this.unit_cm = unit_cm;
	}

	public void setBelt_width(Double belt_width) {
		this.belt_width = belt_width;
	}

	public void setM1(Double m1) {
		this.m1 = m1;
	}

	public void setN1(Double n1) {
		this.n1 = n1;
	}

	public void setM2(Double m2) {
		this.m2 = m2;
	}

	public void setN2(Double n2) {
		this.n2 = n2;
	}

	public void setM3(Double m3) {
		this.m3 = m3;
	}

	public void setN3(Double n3) {
		this.n3 = n3;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setHandleName(String handleName) {
		this.handleName = handleName;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof BeltDeviationParamConfig))
			return false;
		BeltDeviationParamConfig other = (BeltDeviationParamConfig) o;
		// Lets a subclass that overrides canEqual refuse equality in both directions, keeping
		// equals symmetric.
		if (!other.canEqual(this))
			return false;
		// Compares the scalar parameters first and the list and strings last; this order only
		// affects how early a mismatch returns.
		Object this$unit_px = this.getUnit_px();
		Object other$unit_px = other.getUnit_px();
		if (this$unit_px == null ? other$unit_px != null : !this$unit_px.equals(other$unit_px))
			return false;
		Object this$unit_cm = this.getUnit_cm();
		Object other$unit_cm = other.getUnit_cm();
		if (this$unit_cm == null ? other$unit_cm != null : !this$unit_cm.equals(other$unit_cm))
			return false;
		Object this$belt_width = this.getBelt_width();
		Object other$belt_width = other.getBelt_width();
		if (this$belt_width == null ? other$belt_width != null : !this$belt_width.equals(other$belt_width))
			return false;
		Object this$m1 = this.getM1();
		Object other$m1 = other.getM1();
		if (this$m1 == null ? other$m1 != null : !this$m1.equals(other$m1))
			return false;
		Object this$n1 = this.getN1();
		Object other$n1 = other.getN1();
		if (this$n1 == null ? other$n1 != null : !this$n1.equals(other$n1))
			return false;
		Object this$m2 = this.getM2();
		Object other$m2 = other.getM2();
		if (this$m2 == null ? other$m2 != null : !this$m2.equals(other$m2))
			return false;
		Object this$n2 = this.getN2();
		Object other$n2 = other.getN2();
		if (this$n2 == null ? other$n2 != null : !this$n2.equals(other$n2))
			return false;
		Object this$m3 = this.getM3();
		Object other$m3 = other.getM3();
		if (this$m3 == null ? other$m3 != null : !this$m3.equals(other$m3))
			return false;
		Object this$n3 = this.getN3();
		Object other$n3 = other.getN3();
		if (this$n3 == null ? other$n3 != null : !this$n3.equals(other$n3))
			return false;
		// List.equals needs the same size and pairwise equal elements in the same order, so
		// reordered areas make two configs unequal; each element pair is compared by
		// ParamAreaConfig's equals.
		Object this$areaList = this.getAreaList();
		Object other$areaList = other.getAreaList();
		if (this$areaList == null ? other$areaList != null : !this$areaList.equals(other$areaList))
			return false;
		// String comparison is exact and case-sensitive.
		Object this$channelId = this.getChannelId();
		Object other$channelId = other.getChannelId();
		if (this$channelId == null ? other$channelId != null : !this$channelId.equals(other$channelId))
			return false;
		Object this$handleName = this.getHandleName();
		Object other$handleName = other.getHandleName();
		if (this$handleName == null ? other$handleName != null : !this$handleName.equals(other$handleName))
			return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof BeltDeviationParamConfig;
	}

	@Override
	public int hashCode() {
		// Uses the same multiply-by-59 fold as the other configs, with 43 for null, over the same
		// fields equals compares, so equal objects hash equal.
		int PRIME = 59;
		int result = 1;
		Object $unit_px = this.getUnit_px();
		result = result * PRIME + ($unit_px == null ? 43 : $unit_px.hashCode());
		Object $unit_cm = this.getUnit_cm();
		result = result * PRIME + ($unit_cm == null ? 43 : $unit_cm.hashCode());
		Object $belt_width = this.getBelt_width();
		result = result * PRIME + ($belt_width == null ? 43 : $belt_width.hashCode());
		Object $m1 = this.getM1();
		result = result * PRIME + ($m1 == null ? 43 : $m1.hashCode());
		Object $n1 = this.getN1();
		result = result * PRIME + ($n1 == null ? 43 : $n1.hashCode());
		Object $m2 = this.getM2();
		result = result * PRIME + ($m2 == null ? 43 : $m2.hashCode());
		Object $n2 = this.getN2();
		result = result * PRIME + ($n2 == null ? 43 : $n2.hashCode());
		Object $m3 = this.getM3();
		result = result * PRIME + ($m3 == null ? 43 : $m3.hashCode());
		Object $n3 = this.getN3();
		result = result * PRIME + ($n3 == null ? 43 : $n3.hashCode());
		Object $areaList = this.getAreaList();
		// List.hashCode combines element hashes in order, so editing the list after this config is
		// stored as a key in a hash-based set or map leaves it under its old hash.
		result = result * PRIME + ($areaList == null ? 43 : $areaList.hashCode());
		Object $channelId = this.getChannelId();
		result = result * PRIME + ($channelId == null ? 43 : $channelId.hashCode());
		Object $handleName = this.getHandleName();
		result = result * PRIME + ($handleName == null ? 43 : $handleName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Output follows declaration order rather than the order equals uses; the area list prints
		// through List.toString.
		return "BeltDeviationParamConfig(areaList=" + this.getAreaList() + ", unit_px=" + this.getUnit_px()
				+ ", unit_cm=" + this.getUnit_cm() + ", belt_width=" + this.getBelt_width() + ", m1=" + this.getM1()
				+ ", n1=" + this.getN1() + ", m2=" + this.getM2() + ", n2=" + this.getN2() + ", m3=" + this.getM3()
				+ ", n3=" + this.getN3() + ", channelId=" + this.getChannelId() + ", handleName=" + this.getHandleName()
				+ ")";
	}
}
