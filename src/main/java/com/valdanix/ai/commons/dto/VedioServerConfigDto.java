/*
 * Serializable record of one video channel's settings: id, name, start time kept as a string, and
 * capture interval.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * @descritpion 视频通道绑定服务器返回信息实现类
 */
@Data
@ApiModel
public class VedioServerConfigDto implements Serializable {
    @ApiModelProperty(value = "监控点Id", notes = "海康平台上的监控点Id")
    private String channelId;

    @ApiModelProperty("通道名称")
    private String channelName;

    @ApiModelProperty("监听开始时间")
    private String effectStartTime;

    /**
     * Milliseconds between captures; for example, 5000 means a new image every five seconds.
     */
    @ApiModelProperty(value = "检测频率", notes = "多久截取新图片, 单位:毫秒")
    private Integer captureInterval;
}
