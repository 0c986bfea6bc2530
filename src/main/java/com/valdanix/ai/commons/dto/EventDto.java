/*
 * Carries one detected event from a video channel: the captured image files it covers, its source
 * type, the predicted result code, the boxes and areas found per image, and its start, end and
 * update times. The box and area maps are keyed by the file ids listed in capturedImageFileIdList.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.Map;

/**
 * Equality and hash code also compare the fields inherited from BaseDto, so two events with the
 * same own fields but different base fields are unequal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EventDto extends BaseDto {
    //视频产品通道表记录Id
    @ApiModelProperty("视频产品通道(channel)表记录Id")
    private String channelId;
    //抓拍原图存为附件, 记录Id
    @ApiModelProperty("抓拍原图存为附件, 记录Id")
    private List<String> capturedImageFileIdList;
    //图片类别
    @ApiModelProperty("图片类别")
    private String pictureClassCode;
    //来源类型，artificial 人工识别、ai 机器识别
    @ApiModelProperty("来源类型，artificial 人工识别、ai 机器识别")
    private String sourceType;
    //预测结果目标代码
    @ApiModelProperty(value = "预测结果目标编码", notes = "报警过程中需更新")
    private String predictResultCode;
    //目标box列表, key为fileId, value为目标box列表
    @ApiModelProperty(value = "key为fileId，value为目标box列表", notes = "报警过程中需更新")
    private Map<String, List<Box>> boxMap;
    //旧的违规区域列表, key为fileId, value为违规区域列表
    @ApiModelProperty("key为fileId，value为旧的违规区域列表，")
    private Map<String, List<Box>> oldBoxMap;
    //事件开始时间
    @ApiModelProperty("开始时间")
    private Long startTime;
    //事件结束时间
    @ApiModelProperty("结束时间")
    private Long endTime;
    //事件更新的时间
    @ApiModelProperty("事件更新的时间")
    private Long time;
    /**
     * Uses the same fileId key as boxMap and oldBoxMap, so one id finds both an image's boxes and
     * its areas.
     */
    @ApiModelProperty("key为fileId，value为区域列表，")
    //预测结果的区域
    private Map<String,List<DetectionAreaDto>> areaMap;

    public EventDto() {

    }


}
