/*
 * Reports one run of video file processing: which video and handler tree template it used, how
 * capture intervals are counted, its status, and its start and end as timestamps and as date
 * strings.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 视频文件处理记录
 */
@ApiModel
@Data
public class VideoFileProcessDto {
    @ApiModelProperty("视频编号")
    private String videoCode;

    @ApiModelProperty("视频文件名称")
    private String videoName;

    @ApiModelProperty("树模板记录名称")
    private String handlerTreeTemplateName;

    /**
     * Per its label, "frame" counts frames and "time" counts milliseconds.
     */
    @ApiModelProperty("抓拍间隔类型 frame:帧, time:毫秒")
    private String captureIntervalType;

    @ApiModelProperty("执行状态")
    private String processStatus;

    @ApiModelProperty("开始时间")
    private Long startTime;

    @ApiModelProperty("结束时间")
    private Long endTime;

    @ApiModelProperty("开始日期")
    private String startDate;

    @ApiModelProperty("结束日期")
    private String endDate;
}
