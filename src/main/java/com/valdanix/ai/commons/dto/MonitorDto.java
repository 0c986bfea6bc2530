/*
 * Holds one alarm record: the tenant, channel, device, area and model it came from, the recognised
 * label with its confidence, the result and original image file ids, and the review state that is
 * filled in later.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

/**
 * 报警记录
 */
@Data
public class MonitorDto {
    private String id;
    private String tenantId;
    private String tenantName;
    private String channelId;
    private String channelName;
    private String channelNo;
    private String deviceId;
    private String deviceName;
    private String areaId;
    private String areaName;
    /**
     * 结果图片文件id
     */
    private String fileId;
    /**
     * 原图文件id
     */
    private String oriFileId;
    /**
     * 抓拍时间, 毫秒
     */
    private Long time;
    private String modelId;
    private String modelCode;
    private String modelName;
    /**
     * 标签记录id, 即报警类型
     */
    private String resultSignId;
    /**
     * 标签名称
     */
    private String result;
    /**
     * 标签key
     */
    private String resultCode;
    /**
     * Primitive float, so a record built without a confidence holds 0 rather than null.
     */
    private float confidence;
    private List<InfoDto> info;
    private Integer height;
    private Integer width;
    /**
     * Boxed Long, so it stays null until set, like updateTime, endTime and approveTime.
     */
    private Long createTime;
    private Long updateTime;

    /**
     * 报警状态, null为初始状态
     */
    private Integer alarmStatus;
    /**
     * 报警结束时间
     */
    private Long endTime;
    /**
     * 核准状态, null为初始状态
     */
    private Integer approvalStatus;
    /**
     * 是否重复报警
     */
    private Boolean repeat;
    /**
     * 是否误报
     */
    private Boolean wrong;
    private String remarks;
    private Long approveTime;
}
