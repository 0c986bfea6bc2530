/*
 * Sets how often frame images are stored, within an optional low and high count that may each be
 * null.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 帧存储频率设置
 */
@Data
@ApiModel(description = "帧存储频率")
public class FrameCaptureFrequencyDto {

  @ApiModelProperty(value = "低值",notes = "可以为null")
  private Integer lowCount;
  @ApiModelProperty(value = "高值",notes = "可以为null")
  private Integer highCount;
  @ApiModelProperty(value = "存储帧图片的频率")
  private Integer frequency;
}
