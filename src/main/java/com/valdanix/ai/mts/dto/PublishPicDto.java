/*
 * Describes one published capture picture: the channel, device and tenant it came from, the
 * uploaded file id and a time.
 */
package com.valdanix.ai.mts.dto;

import lombok.Data;

/**
 * 推送的抓拍图片
 */
@Data
public class PublishPicDto {

    private String channelId;

    private String channelName;

    private String channelNo;

    private String deviceId;

    private String deviceName;

    private String fileId;

    private String tenantId;

    private String tenantName;

    private long time;
}
