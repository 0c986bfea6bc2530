package com.valdanix.ai.commons.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * DTO属性值说明：
 * aiVideoAreaDtos: 区域划分
 * Lombok generates getters, setters, equals, hashCode and toString for every field below,
 * appSecret included, so any toString of this object writes the secret out as well.
 */
@Data
@ApiModel
public class VedioConfigDto implements Serializable {

    /**
     * 设置日期
     * Both annotations use the same pattern so form binding and JSON agree. On output Jackson
     * renders the date at GMT+8 whatever the server zone is, while the form parser uses the server
     * zone.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss" , timezone="GMT+8")
    private Date date;

    /**
     * 通道id
     */
    @ApiModelProperty("通道id")
    private String videoChannelId;

    /**
     * 通道Code
     * Carries the same "通道Code" label as channelCode below, yet is a separate field; set each one
     * explicitly.
     */
    @ApiModelProperty("通道Code")
    private String channelNum;

    /**
     * Carries the same Swagger label as channelNum, but it is a separate field and the two are
     * never kept in step here.
     */
    @ApiModelProperty("通道Code")
    private String channelCode;

    /**
     * 通道名称
     */
    @ApiModelProperty("通道名称")
    private String channelName;

    /**
     * 设备id
     */
    @ApiModelProperty("设备id")
    private String videoDeviceId;

    /**
     * 名称
     */
    @ApiModelProperty("名称")
    private String videoDeviceName;

    /**
     * Holds the Hikvision platform's own monitoring point id, distinct from videoChannelId above.
     */
    @ApiModelProperty(value = "监控点Id", notes = "海康平台上的监控点Id")
    private String channelId;

    /**
     * 租户id
     */
    @ApiModelProperty(value = "租户id")
    private String tenantId;

    /**
     * 租户名称
     */
    @ApiModelProperty(value = "租户名称")
    private String tenantName;

    /**
     * 监听开始时间
     */
    @ApiModelProperty(value = "监听开始时间")
    private String effectStartTime;

    /**
     * 监听结束时间
     */
    @ApiModelProperty(value = "监听结束时间")
    private String effectEndTime;

    /**
     * 是否推送图片
     * Primitive boolean, so an absent JSON value reads as false and returnPicInterval is then not
     * used.
     */
    @ApiModelProperty(value = "是否推送图片")
    private boolean hasReturnPicInterval;

    /**
     * 推送图片间隔
     */
    @ApiModelProperty(value = "推送图片间隔")
    private int returnPicInterval;

    /**
     * 是否需要关闭
     */
    private boolean needClose;

    /**
     * 图片版本
     */
    @ApiModelProperty(value = "图片版本")
    private int picVersion;

    /**
     * 配置版本
     */
    @ApiModelProperty(value = "配置版本")
    private int version;

    /**
     * 识别方式 0:平台计算 1:边缘计算
     * Defaults to 0, platform computing, so a config deserialized without this field keeps that
     * mode rather than null; 1 selects edge computing.
     */
    @ApiModelProperty(value = "识别方式 0:平台计算 1:边缘计算")
    private Integer identityMethod = 0;

    /**
     * all：全屏幕 area:按区域划分
     * Defaults to "all", full screen; "area" switches to the region list below.
     */
    @ApiModelProperty(value = "all：全屏幕 area:按区域划分")
    private String identityRange = "all";

    /**
     * 区域列表
     * Only meaningful when identityRange is "area"; with the default "all" the whole frame is
     * used, and the list may be null since no initializer is given.
     */
    @ApiModelProperty(value = "区域列表")
    private List<AreaDto> aiVideoAreaDtos;

    /**
     * 截取图片方式
     */
    @ApiModelProperty(value = "图片抓取方式")
    private String captureType;
    /**
     * 多久截取新图片, 单位:毫秒
     */
    @ApiModelProperty(value = "检测频率", notes = "多久截取新图片, 单位:毫秒")
    private Integer captureInterval;

    /**
     * 取流地址
     */
    @ApiModelProperty(value = "取流地址")
    private String streamAddress;

    /**
     * 平台IP端口
     */
    @ApiModelProperty(value = "平台IP端口")
    private String platAddress;

    /**
     * Used together with appSecret to authenticate against the platform at platAddress.
     */
    @ApiModelProperty(value = "app Key")
    private String appKey;

    @ApiModelProperty(value = "app secret")
    private String appSecret;

    /**
     * 树模板记录id
     */
    @ApiModelProperty(value = "树模板记录Id")
    private String handlerTreeTemplateId;

    /**
     * 树实例记录id
     */
    @ApiModelProperty(value = "树实例记录Id")
    private String handlerTreeId;
    /**
     * 树实例记录
     */
    @ApiModelProperty(value = "树实例记录")
    private HandlerTreeDto handlerTree;

    /**
     * 是否保持长连接取流, null视为否
     */
    @ApiModelProperty(value = "是否保持长连接取流")
    private Boolean keepAlive;

    /**
     * 萤石云平台访问令牌
     */
    @ApiModelProperty(value = "访问令牌")
    private String accessToken;

    /**
     * 视频文件配置, 抓取方式为file时使用
     */
    @ApiModelProperty(value = "视频文件配置")
    private VideoFileConfigDto fileConfig;
}
