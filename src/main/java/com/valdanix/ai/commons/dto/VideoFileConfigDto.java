/*
 * Holds the capture and processing settings for one video file, and is Serializable.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 视频对应的文件配置
 *
 */
@ApiModel
@Data
public class VideoFileConfigDto implements Serializable {

    /**
     * Sets the unit of the capture interval: frame counts frames, and time counts milliseconds.
     */
    @ApiModelProperty("frame:按帧间隔抓取(帧) time:按时间间隔抓取(毫秒)")
    private String captureIntervalType;

    @ApiModelProperty("文件路径")
    private String filePath;

    @ApiModelProperty("当前处理版本")
    private Integer processVersion;

    /**
     * Progress refers only to the version in processVersion, and its range isn't checked here.
     */
    @ApiModelProperty("当前处理版本的进度")
    private Double processRate;

}
