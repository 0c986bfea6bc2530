/*
 * Mongo document in the handler_republish_data collection that keeps one handler result whose
 * publish failed. It stores the serialized result, the image, and flags saying whether Kafka and
 * HTTP delivery apply.
 */
package com.valdanix.ai.mts.model.mongo;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 推送失败待重试的handler结果
 */
@Data
@Document(collection = "handler_republish_data")
public class HandlerRePublishData {

    @Id
    private String id;

    private String channelId;

    private String imageId;

    /**
     * PublishTypeEnum text
     */
    private String publishType;

    /**
     * HandlerResultPublishDto json
     */
    private String data;

    /**
     * 图片base64
     */
    private String image;

    private boolean enableKafka;

    private boolean enableHttp;
}
