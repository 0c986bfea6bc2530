/*
 * Publishes objects to Kafka topics asynchronously and stores failed sends in MongoDB for later
 * redelivery. pushToQueue queues a task on a bounded thread pool; the worker builds a KafkaMsg and
 * blocks on the producer's send until Kafka answers. The send callback logs success or, on
 * failure, saves a RepushData record with key, topic, time and serialized data to the same
 * repository type the republish service reads. The pool and producer are static, built in init and
 * stopped in preDestroy, so init must run before any push.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSON;
import com.valdanix.ai.base.dao.mongo.RePushDataRepository;
import com.valdanix.ai.base.model.mongo.RepushData;
import com.valdanix.ai.base.service.IPublishService;
import org.apache.commons.lang3.StringUtils;
import io.micrometer.core.instrument.util.NamedThreadFactory;
import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.Util;
import com.valdanix.util.kafka.msg.KafkaMsg;
import com.valdanix.util.kafka.producer.IProducerConfig;
import com.valdanix.util.kafka.producer.SimpleProcuder;
import com.valdanix.util.kafka.producer.SimpleProducerConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PublishServiceImpl implements IPublishService {
    private static final Logger log = LoggerFactory.getLogger(PublishServiceImpl.class);

    /**
     * Used as both core and maximum pool size, so the worker count never exceeds the processor
     * count.
     */
    private final int cpuSize = Runtime.getRuntime().availableProcessors();

    @Value("${kafka.broker.list}")
    private String brokerList;

    /**
     * Static, so it is shared across instances; the null check in init builds it only once.
     */
    private static IProducer producer;

    @Autowired
    private RePushDataRepository repushDataRepository;

    private static ExecutorService executor;

    @PostConstruct
    public void init() {
        // Up to 1000 tasks wait in the queue. When it is full, CallerRunsPolicy runs the task on
        // the thread that called pushToQueue, which blocks there instead of the task being
        // dropped.
        executor = new ThreadPoolExecutor(cpuSize, cpuSize,
                120, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                new NamedThreadFactory("publish Worker"),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );

        if (producer == null) {
            IProducerConfig config = new SimpleProducerConfig(brokerList, "mts");
            // Three retries with at most one in-flight request per connection keep retried
            // messages in order per partition, and max.request.size raises the single-request
            // limit to 8388608 bytes.
            config.put("retries", 3);
            config.put("max.in.flight.requests.per.connection",1);
            config.put("max.request.size", 8388608);
            producer = new SimpleProcuder(config);
            // A start failure is only logged, so the bean still comes up with a producer that may
            // be unable to send.
            try {
                producer.start();
            } catch (Exception e) {
                log.error("producer start error: {}", e.getMessage());
            }
        }
    }

    @PreDestroy
    public void preDestroy() {
        // shutdown refuses new tasks but does not block until queued ones finish.
        executor.shutdown();
        if (producer != null) {
            try {
                producer.stop();
            } catch (Exception e) {
                log.error("producer stop error: {}", e.getMessage());
            }
        }
    }

    @Override
    public void pushToQueue(Object data, String key, String topic) {
        // Returns once the task is queued, or after the caller ran it when the queue was full.
        // Errors inside the task are logged and never reach the caller.
        executor.submit(
                () -> {
                    try {
                        log.info("publish key: {} topic：{}", key, topic);
                        // A blank topic is dropped after the warning, so nothing is sent and
                        // nothing is kept for repush.
                        if (StringUtils.isBlank(topic)) {
                            log.warn("topic is blank");
                            return;
                        }
                        long start = System.currentTimeMillis();
                        publish(data, key, topic);
                        log.info("publish key: {} topic：{} cost:{}", key, topic, System.currentTimeMillis() - start);

                    } catch (Exception e) {
                        log.error(e.toString(), e);
                    }
                });
    }

    private void publish(Object data, String key, String topic) {
        KafkaMsg kafkaMsg = KafkaMsg.buildMsg(topic, key, data);
        try {
            log.debug(">>>>> publish {}:{} begin", key, topic);
            // get() blocks the worker until Kafka acknowledges or fails, so each worker sends one
            // message at a time. The callback runs in both cases, and a failure also makes get()
            // throw, which is logged below.
            RecordMetadata metadata = producer.send(kafkaMsg,
                    new MyProducerCallback(data, key, topic)).get();
            log.debug(">>>>> publish {}:{} end: {}", key, topic, JSON.toJSONString(metadata));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Keeps the original payload, key and topic so that a failed send can be persisted for a later
     * resend.
     */
    private class MyProducerCallback implements Callback {
        private Object data;
        private String topic;
        private String key;

        public MyProducerCallback(Object data, String key, String topic) {
            this.data = data;
            this.topic = topic;
            this.key = key;
        }

        @Override
        public void onCompletion(RecordMetadata recordMetadata, Exception e) {
            // Success is only logged; data.toString() needs data to be non-null.
            if (e == null) {
                log.info("msg published: msg[{}] topic[{}]", data.toString(), topic);
            } else {
                //存mongo
                RepushData repushData = new RepushData();
                // The current time is stored because the republish service pages and orders
                // records by this field; the data is kept as a string produced by
                // Util.pojo2String.
                repushData.setKey(key);
                repushData.setTime(System.currentTimeMillis());
                repushData.setTopic(topic);
                repushData.setData(Util.pojo2String(data));
                repushDataRepository.save(repushData);
            }
        }
    }
}
