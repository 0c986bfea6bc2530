/*
 * Describes one prediction result code with a low and high Double bound, and where matching
 * results go: a push code, the board and the channel.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class PredictConfig
{
    @ApiModelProperty("预测结果编码")
    private String code;

    private Double lowValue;

    private Double highValue;

    @ApiModelProperty("推送编码")
    private String pushCode;

    @ApiModelProperty("推送到看板")
    private Boolean pushBoard;

    @ApiModelProperty("推送到通道")
    private Boolean pushChannel;
}
