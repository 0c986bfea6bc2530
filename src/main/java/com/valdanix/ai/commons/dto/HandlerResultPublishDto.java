/*
 * Message published for one handler result. It carries the time, tenant and channel, a result
 * code, the picture class, the handler's untyped output, the picture as base64 or as a file id, a
 * box, and the HTTP URLs and Kafka address to push to.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

/**
 * 处理器结果的发布消息
 */
@Data
public class HandlerResultPublishDto {
    private Long time;
    private String tenantId;
    private String channelId;
    private String channelNum;
    /**
     * 结果编码, HandlerResultCodeEnum的名称
     */
    private String msgCode;
    private PictureClassDto pictureClass;
    /**
     * 处理器输出
     */
    private Object data;
    /**
     * 图片, base64
     */
    private String image;
    private String fileId;
    private Box box;
    /**
     * 推送的http地址
     */
    private List<String> httpUrlList;
    /**
     * 推送的kafka地址
     */
    private String kafkaBootstrapServers;
}
