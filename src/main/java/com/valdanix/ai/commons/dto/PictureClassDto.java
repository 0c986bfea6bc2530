/*
 * Swagger-documented picture-category data object carrying a code, a display name and the expected
 * prediction types; Lombok generates accessors, equality and toString.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 图片种类
 *
 */
@Data
@ApiModel(description = "图片种类")
public class PictureClassDto extends BaseDto{

  @ApiModelProperty(value = "编码", example = "faster_rcnn_resnet101_person")
  private String code;

  @ApiModelProperty(value = "名称", example = "人体识别定位")
  private String name;

  @ApiModelProperty("预期结果类型列表")
  private List<PicturePredictDto> predictList;

  /**
   * Separate field; nothing here keeps it consistent with predictList.
   */
  @ApiModelProperty("预期结果类型列表的JSON表示")
  private String predictListJson;
}
