/*
 * Caches one push message for a channel and handler, with its push time both as a long and as
 * formatted text, plus the list of PushDetailDto entries; Lombok @Data generates the accessors.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@ApiModel(description = "推送消息缓存")
@Data
public class PushMsgCacheDto implements Serializable {
    @ApiModelProperty("通道id")
    private String channelId;

    @ApiModelProperty("处理器id")
    private String handlerId;

    @ApiModelProperty("处理器名称")
    private String handlerName;

    @ApiModelProperty("处理器类型code")
    private String handlerTypeCode;

    @ApiModelProperty("处理器类型name")
    private String handlerTypeName;

    /**
     * Primitive long, so an unset time reads as 0 rather than null.
     */
    @ApiModelProperty("推送时间")
    private long pushTime;

    @ApiModelProperty("格式化推送时间:yyyy-MM-dd HH:mm:ss")
    private String pushTimeFormat;

    @ApiModelProperty("推送详情列表")
    private List<PushDetailDto> detailList;

}
