/*
 * Describes one processing handler as a node in a tree. treeId names the tree, parentId links to
 * the parent node, and childList holds nested handlers of the same type.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 处理器
 */
@Data
@ApiModel(description = "处理器")
public class HandlerDto extends BaseDto {
    @ApiModelProperty(value = "处理树记录Id")
    private String treeId;

    @ApiModelProperty(value = "父节点处理器记录Id")
    private String parentId;

    @ApiModelProperty(value = "处理器类型记录Id")
    private String handlerTypeId;

    /**
     * Filled on query for callers, next to the handlerTypeId reference that points to the same
     * record.
     */
    @ApiModelProperty(value = "处理器类型记录", notes = "查询的时候供调用方使用")
    private HandlerTypeDto handlerType;

    @ApiModelProperty(value = "算法记录Id")
    private String algorithmId;

    @ApiModelProperty(value = "图片类别记录Id")
    private String pictureClassId;

    @ApiModelProperty(value = "处理器名称")
    private String name;

    /**
     * Pages do not pass this when calling the interface.
     */
    @ApiModelProperty(value = "具体配置的JSON表示. 页面调接口时无需传入")
    private String configJson;

    private List<HandlerDto> childList;
}
