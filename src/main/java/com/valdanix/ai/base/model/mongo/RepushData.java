/*
 * Mongo record of a failed Kafka send: the key, the topic, the payload serialized to text, and the
 * epoch-millisecond time it was stored.
 */
package com.valdanix.ai.base.model.mongo;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * 发送失败待重发的 Kafka 消息
 */
@Data
@Document(collection = "repushData")
public class RepushData {

    @Id
    private String id;
    private String key;
    private String topic;
    private String data;
    private long time;
}
