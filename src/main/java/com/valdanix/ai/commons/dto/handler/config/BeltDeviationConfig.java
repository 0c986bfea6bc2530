/*
 * Holds the thresholds for two belt checks, side deviation and torn edges, as a mutable bean of
 * nullable boxed numbers. Each check has the same five settings: a total count, a happen count, a
 * no-repeat time in seconds, a maximum value and a minimum stability. equals, hashCode and
 * toString all read through the getters and cover all ten fields, so two configs holding the same
 * values behave as one key in sets and maps. Nothing here checks ranges or how the fields relate
 * to each other; any meaning given to the numbers comes from the code that reads this bean.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;

/**
 * 跑偏配置
 */
public class BeltDeviationConfig {

	@ApiModelProperty(value = "跑偏统计次数")
	private Integer deviationAllCount;

	@ApiModelProperty(value = "跑偏发生次数")
	private Integer deviationHappenCount;

	@ApiModelProperty(value = "跑偏xx秒内不重复推送(针对所有推送类型)")
	private Integer deviationNotRepeatSecond;

	@ApiModelProperty(value = "跑偏最大偏离值")
	private Double deviationMaxValue;

	@ApiModelProperty(value = "跑偏稳定度最小值")
	private Double deviationStableMinValue;

	/**
	 * The torn-edge group mirrors the deviation group field for field, except that its maximum is
	 * named tornMaxExceptValue.
	 */
	@ApiModelProperty(value = "撕边统计次数")
	private Integer tornAllCount;

	@ApiModelProperty(value = "撕边发生次数")
	private Integer tornHappenCount;

	@ApiModelProperty(value = "撕边xx秒内不重复推送(针对所有推送类型)")
	private Integer tornNotRepeatSecond;

	@ApiModelProperty(value = "撕边最大异常值")
	private Double tornMaxExceptValue;

	@ApiModelProperty(value = "撕边稳定度最小值")
	private Double tornStableMinValue;

	/**
	 * Getters hand back the stored boxed value as is; unboxing a null result into int or double
	 * throws NullPointerException at the caller.
	 */
	public Integer getDeviationAllCount() {
		return deviationAllCount;
	}

	public Integer getDeviationHappenCount() {
		return deviationHappenCount;
	}

	public Integer getDeviationNotRepeatSecond() {
		return deviationNotRepeatSecond;
	}

	public Double getDeviationMaxValue() {
		return deviationMaxValue;
	}

	public Double getDeviationStableMinValue() {
		return deviationStableMinValue;
	}

	public Integer getTornAllCount() {
		return tornAllCount;
	}

	public Integer getTornHappenCount() {
		return tornHappenCount;
	}

	public Integer getTornNotRepeatSecond() {
		return tornNotRepeatSecond;
	}

	public Double getTornMaxExceptValue() {
		return tornMaxExceptValue;
	}

	public Double getTornStableMinValue() {
		return tornStableMinValue;
	}

	/**
	 * Setters accept any value, including null, zero and negatives; no validation or conversion
	 * happens here.
	 */
	public void setDeviationAllCount(Integer deviationAllCount) {
		this.deviationAllCount = deviationAllCount;
	}

	public void setDeviationHappenCount(Integer deviationHappenCount) {
		this.deviationHappenCount = deviationHappenCount;
	}

	public void setDeviationNotRepeatSecond(Integer deviationNotRepeatSecond) {
		this.deviationNotRepeatSecond = deviationNotRepeatSecond;
	}

	public void setDeviationMaxValue(Double deviationMaxValue) {
		this.deviationMaxValue = deviationMaxValue;
	}

	public void setDeviationStableMinValue(Double deviationStableMinValue) {
		this.deviationStableMinValue = deviationStableMinValue;
	}

	public void setTornAllCount(Integer tornAllCount) {
		this.tornAllCount = tornAllCount;
	}

	public void setTornHappenCount(Integer tornHappenCount) {
		this.tornHappenCount = tornHappenCount;
	}

	public void setTornNotRepeatSecond(Integer tornNotRepeatSecond) {
		this.tornNotRepeatSecond = tornNotRepeatSecond;
	}

	public void setTornMaxExceptValue(Double tornMaxExceptValue) {
		this.tornMaxExceptValue = tornMaxExceptValue;
	}

	public void setTornStableMinValue(Double tornStableMinValue) {
		this.tornStableMinValue = tornStableMinValue;
	}

	@Override
	public boolean equals(Object o) {
		// The same reference is equal at once without comparing fields.
		if (o == this)
			return true;
		// Rejects null and unrelated types, since instanceof is false for null.
		if (!(o instanceof BeltDeviationConfig))
			return false;
		BeltDeviationConfig other = (BeltDeviationConfig) o;
		// Asks the other object whether it accepts this one, so a subclass that overrides canEqual
		// can refuse equality in both directions and keep equals symmetric.
		if (!other.canEqual(this))
			return false;
		// Each field pair counts as equal when both are null or when equals on the boxed values
		// holds; one null and one set value means unequal. Integer compares by value, so two
		// separate boxes of 5 match.
		Object this$deviationAllCount = this.getDeviationAllCount();
		Object other$deviationAllCount = other.getDeviationAllCount();
		if (this$deviationAllCount == null ? other$deviationAllCount != null
				: !this$deviationAllCount.equals(other$deviationAllCount))
			return false;
		Object this$deviationHappenCount = this.getDeviationHappenCount();
		Object other$deviationHappenCount = other.getDeviationHappenCount();
		if (this$deviationHappenCount == null ? other$deviationHappenCount != null
				: !this$deviationHappenCount.equals(other$deviationHappenCount))
			return false;
		Object this$deviationNotRepeatSecond = this.getDeviationNotRepeatSecond();
		Object other$deviationNotRepeatSecond = other.getDeviationNotRepeatSecond();
		if (this$deviationNotRepeatSecond == null ? other$deviationNotRepeatSecond != null
				: !this$deviationNotRepeatSecond.equals(other$deviationNotRepeatSecond))
			return false;
		// Double.equals compares bit patterns, so 0.0 and -0.0 differ while two NaN values match,
		// unlike the == operator.
		Object this$deviationMaxValue = this.getDeviationMaxValue();
		Object other$deviationMaxValue = other.getDeviationMaxValue();
		if (this$deviationMaxValue == null ? other$deviationMaxValue != null
				: !this$deviationMaxValue.equals(other$deviationMaxValue))
			return false;
		Object this$deviationStableMinValue = this.getDeviationStableMinValue();
		Object other$deviationStableMinValue = other.getDeviationStableMinValue();
		if (this$deviationStableMinValue == null ? other$deviationStableMinValue != null
				: !this$deviationStableMinValue.equals(other$deviationStableMinValue))
			return false;
		Object this$tornAllCount = this.getTornAllCount();
		Object other$tornAllCount = other.getTornAllCount();
		if (this$tornAllCount == null ? other$tornAllCount != null : !this$tornAllCount.equals(other$tornAllCount))
			return false;
		Object this$tornHappenCount = this.getTornHappenCount();
		Object other$tornHappenCount = other.getTornHappenCount();
		if (this$tornHappenCount == null ? other$tornHappenCount != null
				: !this$tornHappenCount.equals(other$tornHappenCount))
			return false;
		Object this$tornNotRepeatSecond = this.getTornNotRepeatSecond();
		Object other$tornNotRepeatSecond = other.getTornNotRepeatSecond();
		if (this$tornNotRepeatSecond == null ? other$tornNotRepeatSecond != null
				: !this$tornNotRepeatSecond.equals(other$tornNotRepeatSecond))
			return false;
		Object this$tornMaxExceptValue = this.getTornMaxExceptValue();
		Object other$tornMaxExceptValue = other.getTornMaxExceptValue();
		if (this$tornMaxExceptValue == null ? other$tornMaxExceptValue != null
				: !this$tornMaxExceptValue.equals(other$tornMaxExceptValue))
			return false;
		Object this$tornStableMinValue = this.getTornStableMinValue();
		Object other$tornStableMinValue = other.getTornStableMinValue();
		if (this$tornStableMinValue == null ? other$tornStableMinValue != null
				: !this$tornStableMinValue.equals(other$tornStableMinValue))
			return false;
		// Reached only when all ten field pairs matched; the order of the checks only decides how
		// soon a mismatch returns.
		return true;
	}

	/**
	 * Protected so a subclass can narrow which types it accepts; here any BeltDeviationConfig,
	 * subclasses included, passes.
	 */
	protected boolean canEqual(Object other) {
		return other instanceof BeltDeviationConfig;
	}

	@Override
	public int hashCode() {
		// Folds each field into result by multiplying by 59 and adding the field's hash, over the
		// same ten fields equals uses, so equal configs always get equal hashes; a null field adds
		// 43 instead.
		int PRIME = 59;
		int result = 1;
		Object $deviationAllCount = this.getDeviationAllCount();
		// Example: deviationAllCount 5 gives 1*59+5 = 64, a null one gives 1*59+43 = 102, and 0
		// gives 59, so null and zero hash apart.
		result = result * PRIME + ($deviationAllCount == null ? 43 : $deviationAllCount.hashCode());
		Object $deviationHappenCount = this.getDeviationHappenCount();
		result = result * PRIME + ($deviationHappenCount == null ? 43 : $deviationHappenCount.hashCode());
		Object $deviationNotRepeatSecond = this.getDeviationNotRepeatSecond();
		result = result * PRIME + ($deviationNotRepeatSecond == null ? 43 : $deviationNotRepeatSecond.hashCode());
		Object $deviationMaxValue = this.getDeviationMaxValue();
		result = result * PRIME + ($deviationMaxValue == null ? 43 : $deviationMaxValue.hashCode());
		Object $deviationStableMinValue = this.getDeviationStableMinValue();
		result = result * PRIME + ($deviationStableMinValue == null ? 43 : $deviationStableMinValue.hashCode());
		Object $tornAllCount = this.getTornAllCount();
		result = result * PRIME + ($tornAllCount == null ? 43 : $tornAllCount.hashCode());
		Object $tornHappenCount = this.getTornHappenCount();
		result = result * PRIME + ($tornHappenCount == null ? 43 : $tornHappenCount.hashCode());
		Object $tornNotRepeatSecond = this.getTornNotRepeatSecond();
		result = result * PRIME + ($tornNotRepeatSecond == null ? 43 : $tornNotRepeatSecond.hashCode());
		Object $tornMaxExceptValue = this.getTornMaxExceptValue();
		result = result * PRIME + ($tornMaxExceptValue == null ? 43 : $tornMaxExceptValue.hashCode());
		Object $tornStableMinValue = this.getTornStableMinValue();
		// The int arithmetic wraps silently once it overflows after a few fields; the result is
		// still deterministic for the same values.
		result = result * PRIME + ($tornStableMinValue == null ? 43 : $tornStableMinValue.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Prints every field through its getter, writing null as the text null, in declaration
		// order.
		return "BeltDeviationConfig(deviationAllCount=" + this.getDeviationAllCount() + ", deviationHappenCount="
				+ this.getDeviationHappenCount() + ", deviationNotRepeatSecond=" + this.getDeviationNotRepeatSecond()
				+ ", deviationMaxValue=" + this.getDeviationMaxValue() + ", deviationStableMinValue="
				+ this.getDeviationStableMinValue() + ", tornAllCount=" + this.getTornAllCount() + ", tornHappenCount="
				+ this.getTornHappenCount() + ", tornNotRepeatSecond=" + this.getTornNotRepeatSecond()
				+ ", tornMaxExceptValue=" + this.getTornMaxExceptValue() + ", tornStableMinValue="
				+ this.getTornStableMinValue() + ")";
	}
}
