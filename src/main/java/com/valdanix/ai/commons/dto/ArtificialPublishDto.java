package com.valdanix.ai.commons.dto;

import java.util.List;

import lombok.Data;

@Data
public class ArtificialPublishDto {
    /** 时间 */
    private Long time;
    /** 租户 id */
    private String tenantId;
    /** 通道 id */
    private String channelId;
    /** 消息代码 */
    private String msgCode;
    /** 图像 */
    private String image;
    /** 图片分类 */
    private PictureClassDto pictureClass;
    /** 数据 */
    private Object data;
    /**
     * Kafka 服务地址
     */
    private String kafkaBootstrapServers;
    /**
     * HTTP 推送地址列表
     */
    private List<String> httpUrlList;
}
