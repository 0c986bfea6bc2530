package com.valdanix.util.kafka.producer;

import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.msg.KafkaMsg;

import java.time.Duration;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

/**
 * Stand-in for the maker's producer (its library is not served), handing on to kafka-clients.
 */
public class SimpleProcuder implements IProducer {

    private final IProducerConfig config;

    private KafkaProducer<String, String> producer;

    public SimpleProcuder(IProducerConfig config) {
        this.config = config;
    }

    @Override
    public void start() {
        producer = new KafkaProducer<>(config.toProperties());
    }

    @Override
    public void stop() {
        if (producer != null) {
            producer.close(Duration.ofSeconds(5));
        }
    }

    @Override
    public Future<RecordMetadata> send(KafkaMsg msg, Callback callback) {
        return producer.send(new ProducerRecord<>(msg.getTopic(), msg.getKey(), msg.getValue()), callback);
    }
}
