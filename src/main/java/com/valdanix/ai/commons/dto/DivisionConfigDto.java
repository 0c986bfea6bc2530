/*
 * Configures one region-division handler: its own id and name, the handler type and processing
 * tree records it belongs to, and the areas drawn for it.
 */
package com.valdanix.ai.commons.dto;

import com.valdanix.ai.commons.dto.handler.config.ImageDivisionConfig;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Map;

@ApiModel
@Data
public class DivisionConfigDto {
    @ApiModelProperty("处理器id")
    private String handlerId;
    @ApiModelProperty("处理器名称")
    private String handlerName;
    @ApiModelProperty("处理器类型记录Id")
    private String handlerTypeId;
    @ApiModelProperty("处理树记录Id")
    private String treeId;
    @ApiModelProperty(value = "处理器类型编码",example = "earlyWarning")
    private String handlerTypeCode;
    @ApiModelProperty(value = "处理器类型名称",example = "区域划分")
    private String handlerTypeName;
    /**
     * Keyed by string, with one ImageDivisionConfigItem per drawn area; Lombok's getter and setter
     * pass the map reference through as is, so callers share the same map instance.
     */
    @ApiModelProperty("画的多个区域. 多边形区域表示为: x1,y1;x2,y2;x3,y3")
    private Map<String, ImageDivisionConfig.ImageDivisionConfigItem> areaMap;


}
