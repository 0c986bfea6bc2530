package com.valdanix.util.kafka;

import com.valdanix.util.kafka.msg.KafkaMsg;

import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Stand-in for the maker's Kafka producer (its library is not served).
 */
public interface IProducer {

    void start() throws Exception;

    void stop() throws Exception;

    Future<RecordMetadata> send(KafkaMsg msg, Callback callback);
}
