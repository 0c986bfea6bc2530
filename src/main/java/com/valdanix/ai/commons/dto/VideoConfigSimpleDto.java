/*
 * Pairs a video channel id with its channel name; Lombok @Data supplies the accessors.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel
@Data
public class VideoConfigSimpleDto {

    @ApiModelProperty("通道id")
    private String videoChannelId;

    @ApiModelProperty("通道名称")
    private String channelName;
}
