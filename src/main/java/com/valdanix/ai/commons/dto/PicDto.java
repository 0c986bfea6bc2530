/*
 * Holds one stored picture linked to an alarm record through monitorId, repeating that record's
 * tenant, channel, device, area, model and label fields plus an annotation flag.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 图片记录
 */
@Data
public class PicDto {
    private String id;
    /**
     * 报警记录id
     */
    private String monitorId;
    /**
     * 图片类型, 见PicTypeEnum
     */
    private Integer type;
    private String fileId;
    private String oriFileId;
    private String tenantId;
    private String tenantName;
    private String channelId;
    private String channelName;
    private String channelNo;
    private String deviceId;
    private String deviceName;
    private String areaId;
    private String areaName;
    private String modelId;
    private String modelCode;
    private String modelName;
    private String resultSignId;
    private String result;
    private String resultCode;
    /**
     * Boxed Float here, unlike MonitorDto's primitive float, so confidence can be null.
     */
    private Float confidence;
    private Long time;
    private Integer height;
    private Integer width;
    /**
     * 是否已标注
     */
    private Boolean signed;
    private Long createTime;
    private Long updateTime;
}
