/*
 * Carries the filter and sort criteria for listing video file processing records. Every field is a
 * String, and nothing in this class parses or checks the values it holds.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

@Data
public class VideoFileProcessFindListDto implements Serializable {
    @ApiModelProperty(value = "租户id")
    private String tenantId;

    /**
     * The start and end dates are kept as plain text, so this class enforces no date format or
     * ordering between them.
     */
    @ApiModelProperty(value = "开始日期")
    private String startDate;

    @ApiModelProperty(value = "结束期")
    private String endDate;

    @ApiModelProperty(value = "树模板记录名称")
    private String handlerTreeTemplateName;

    @ApiModelProperty(value = "视频文件名称")
    private String videoName;

    @ApiModelProperty(value = "执行状态")
    private String processStatus;

    @ApiModelProperty(value = "抓拍间隔类型 frame:帧, time:毫秒")
    private String captureIntervalType;

    @ApiModelProperty(value = "视频编号")
    private String videoCode;

    @ApiModelProperty(value = "执行开始时间排序 asc-升序，desc-降序")
    private String startOrder;

    @ApiModelProperty(value = "执行结束时间排序 asc-升序，desc-降序")
    private String endOrder;
}
