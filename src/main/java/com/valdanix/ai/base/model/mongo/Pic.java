/*
 * Mongo document in the "pic" collection, one record per picture. It holds the stored and source
 * file ids, the tenant, channel, device, area and model the picture came from, the recognised
 * result with its confidence, the picture size, timestamps and a delete flag. Lombok @Data
 * generates accessors, equals and hashCode over all fields.
 */
package com.valdanix.ai.base.model.mongo;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 图片记录, type 为 PicTypeEnum 的编码; 报警图片的 monitorId 指向其报警记录
 */
@Data
@Document(collection = "pic")
public class Pic {

    @Id
    private String id;
    private String monitorId;
    private int type;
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
    private float confidence;
    private Long time;
    private Integer height;
    private Integer width;
    private boolean signed;
    private Long createTime;
    private Long updateTime;
    /**
     * For a boolean field named isDeleted, Lombok generates isDeleted() and setDeleted(), not
     * setIsDeleted().
     */
    private boolean isDeleted;
}
