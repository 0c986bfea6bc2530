/*
 * Debug settings for one video channel, keyed by its channel id.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @descritpion 视频通道调试配置
 */
@Data
@ApiModel
public class VideoChannelDebugDto {

    @ApiModelProperty("通道id")
    private String channelId;

    /**
     * Boxed, so null is possible besides true and false.
     */
    @ApiModelProperty("MTS本地存储抓到的图片")
    private Boolean enableImageStore;
}
