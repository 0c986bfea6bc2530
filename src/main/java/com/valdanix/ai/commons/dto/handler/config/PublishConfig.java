/*
 * Sets how results are sent on: in real time or every interval milliseconds, over Kafka, HTTP or
 * both, with HTTP targets listed in httpUrlList.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class PublishConfig
{
    @ApiModelProperty("实时推送")
    private Boolean realtime;

    @ApiModelProperty("间隔, 单位: ms. realtime是false时, 推送的间隔")
    private Integer interval;

    @ApiModelProperty("开启Kafka推动")
    private Boolean enableKafka;

    @ApiModelProperty("开启Http Rest推动")
    private Boolean enableHttp;

    @ApiModelProperty("Http 接口地址列表")
    private List<String> httpUrlList;
}
