package com.valdanix.util.kafka.msg;

import com.valdanix.util.kafka.Util;

import lombok.Data;

/**
 * Stand-in for the maker's Kafka message (its library is not served): topic, key and JSON value.
 */
@Data
public class KafkaMsg {

    private String topic;

    private String key;

    private String value;

    public static KafkaMsg buildMsg(String topic, String key, Object data) {
        KafkaMsg msg = new KafkaMsg();
        msg.setTopic(topic);
        msg.setKey(key);
        msg.setValue(Util.pojo2String(data));
        return msg;
    }
}
