/*
 * Links one handler type to one algorithm it depends on, using their record Ids. Each instance is
 * a single pairing.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 各类处理器与依赖算法的关联表
 */
@ApiModel(description = "各类处理器与依赖算法的关联")
@Data
public class HandlerTypeAlgorithmDto extends BaseDto {

  @ApiModelProperty(value = "处理器类型记录Id", example = "27c6eab9-f11e-45b1-9a5a-560250fda3dd")
  private String handlerTypeId;

  @ApiModelProperty(value = "算法记录Id", example = "27c6eab9-f11e-45b1-9a5a-560250fda3dd")
  private String algorithmId;
}
