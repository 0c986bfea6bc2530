package com.valdanix.ai.commons.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * DTO属性值说明：
 * aiVideoAreaDtos: 区域划分
 */
@ToString
@Setter
@Getter
@EqualsAndHashCode
@ApiModel
public class VedioConfigDto implements Serializable {

    /**
     * 设置日期
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date date;

    @ApiModelProperty(value = "通道id")
    private String videoChannelId;

    /**
     * Carries the same "通道Code" label as channelCode below, yet is a separate field; set each one
     * explicitly.
     */
    @ApiModelProperty(value = "通道Code")
    private String channelNum;

    @ApiModelProperty(value = "通道Code")
    private String channelCode;

    @ApiModelProperty(value = "通道名称")
    private String channelName;

    @ApiModelProperty(value = "设备id")
    private String videoDeviceId;

    @ApiModelProperty(value = "名称")
    private String videoDeviceName;

    @ApiModelProperty(value = "租户id")
    private String tenantId;

    @ApiModelProperty(value = "租户名称")
    private String tenantName;

    @ApiModelProperty(value = "取流地址")
    private String streamAddress;

    @ApiModelProperty(value = "监听开始时间")
    private String effectStartTime;

    @ApiModelProperty(value = "监听结束时间")
    private String effectEndTime;

    /**
     * Primitive boolean, so an absent JSON value reads as false and returnPicInterval is then not
     * used.
     */
    @ApiModelProperty(value = "是否推送图片")
    private boolean hasReturnPicInterval;

    @ApiModelProperty(value = "推送图片间隔")
    private int returnPicInterval;

    private boolean needClose;

    @ApiModelProperty(value = "图片版本")
    private int picVersion;

    @ApiModelProperty("配置版本")
    private int version;

    /**
     * Defaults to 0, platform computing, so a config deserialized without this field keeps that
     * mode rather than null; 1 selects edge computing.
     */
    @ApiModelProperty(value = "识别方式 0:平台计算 1:边缘计算")
    private Integer identityMethod = 0;

    /**
     * Defaults to "all", full screen; "area" switches to the region list below.
     */
    @ApiModelProperty(value = "all：全屏幕 area:按区域划分")
    private String identityRange = "all";

    /**
     * Only meaningful when identityRange is "area"; with the default "all" the whole frame is
     * used, and the list may be null since no initializer is given.
     */
    @ApiModelProperty(value = "区域列表")
    private List<AreaDto> aiVideoAreaDtos;
}
