/*
 * Describes an uploaded video file and how it is processed: the capture interval, the processing
 * status and the handler tree template and instance. Because callSuper is true, equality and hash
 * code also include BaseDto's fields.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel
@Data
@EqualsAndHashCode(callSuper = true)
public class VideoFileDto extends BaseDto {

    /**
     * Left empty when creating a new record.
     */
    @ApiModelProperty("视频文件表主键，新增不必传")
    private String id;


    @ApiModelProperty("上传人")
    private String uploader;

    @ApiModelProperty("视频编号")
    private String videoCode;

    @ApiModelProperty("视频文件名称")
    private String videoName;

    @ApiModelProperty("视频附件id")
    private String fileId;

    /**
     * Picks which interval applies: frame uses frameInterval, and time uses timeInterval in
     * milliseconds.
     */
    @ApiModelProperty("抓拍间隔类型 frame:帧, time:毫秒")
    private String captureIntervalType;

    @ApiModelProperty("间隔帧数")
    private Integer frameInterval;

    @ApiModelProperty("间隔事件(毫秒)")
    private Integer timeInterval;

    @ApiModelProperty("执行状态")
    private String processStatus;

    @ApiModelProperty("树模板记录Id, 处理树下拉框选择的")
    private String handlerTreeTemplateId;

    @ApiModelProperty("树模板记录名称")
    private String handlerTreeTemplateName;

    /**
     * Kept as a string, so no date format is checked here.
     */
    @ApiModelProperty("创建日期")
    private String createDate;

    @ApiModelProperty("租户id")
    private String tenantId;

    @ApiModelProperty("树实例记录Id")
    private String handlerTreeId;

}
