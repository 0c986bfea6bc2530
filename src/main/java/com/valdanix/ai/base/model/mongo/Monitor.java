/*
 * MongoDB document in the monitor collection for one alarm. It holds the detection result (label
 * id, label text and confidence), its source channel, device, area and files, and its lifecycle of
 * alarm status, end time, approval fields and timestamps. The alcs services copy it into
 * MonitorDto by matching property names.
 */
package com.valdanix.ai.base.model.mongo;

import com.valdanix.ai.commons.dto.InfoDto;

import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 报警记录, 属性同 MonitorDto
 */
@Data
@Document(collection = "monitor")
public class Monitor {

    @Id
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
    private String fileId;
    private String oriFileId;
    private Long time;
    private String modelId;
    private String modelCode;
    private String modelName;
    private String resultSignId;
    private String result;
    private String resultCode;
    private float confidence;
    private List<InfoDto> info;
    private Integer height;
    private Integer width;
    /**
     * 报警状态, null为初始状态
     */
    private Integer alarmStatus;
    private Long endTime;
    /**
     * 核准状态, null为初始状态
     */
    private Integer approvalStatus;
    private Boolean repeat;
    private Boolean wrong;
    private String remarks;
    private Long approveTime;
    private Long createTime;
    private Long updateTime;
    /**
     * Primitive, so a document without the field reads as false; queries in the alarm services
     * select isDeleted false.
     */
    private boolean isDeleted;
}
