/*
 * Carries one processing tree's id, code and name together with the region-division handler
 * configurations attached to it; Lombok generates the accessors, equals, hashCode and toString.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel
@Data
public class ChannelHandlerConfigDto {
    @ApiModelProperty("处理树id")
    private String treeId;
    @ApiModelProperty("处理树code")
    private String treeCode;
    @ApiModelProperty("处理树名称")
    private String treeName;
    @ApiModelProperty("区域划分处理器配置")
    private List<DivisionConfigDto> divisionConfigList;

}
