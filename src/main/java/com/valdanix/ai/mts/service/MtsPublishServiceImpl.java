/*
 * Publishes messages to Kafka off the caller's thread. pushToQueue wraps each message in a task
 * for a fixed pool. The task skips blank topics and calls publish, which sends through one static
 * producer and waits for the broker's reply, while MyProducerCallback logs the outcome. The
 * producer is created and started in init and stopped in preDestroy.
 */
package com.valdanix.ai.mts.service;

import com.alibaba.fastjson.JSON;
import org.apache.commons.lang3.StringUtils;
import io.micrometer.core.instrument.util.NamedThreadFactory;
import com.valdanix.util.kafka.IProducer;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * kafka消息推送
 */
@Service
public class MtsPublishServiceImpl implements IPublishService {
    private static final Logger log = LoggerFactory.getLogger(MtsPublishServiceImpl.class);
    private final int cpuSize = Runtime.getRuntime().availableProcessors();
    /**kafka消息队列地址*/
    @Value("${kafka.broker.list}")
    private String brokerList;

    private static IProducer producer;

    private static ExecutorService executor;

    @PostConstruct
    public void init(){
        // cpuSize threads and up to 1000 waiting tasks; once both are full, CallerRunsPolicy runs
        // the publish on the caller's thread, so pushToQueue then blocks for the whole send.
        executor = new ThreadPoolExecutor(
                cpuSize,
                cpuSize,
                120L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1000),
                new NamedThreadFactory("publish Worker"),
                new ThreadPoolExecutor.CallerRunsPolicy());

        // The producer is assigned before start, so a failed start is only logged and later init
        // calls do not build a new one.
        if(producer == null){
            IProducerConfig config = new SimpleProducerConfig(brokerList,
                    "mts");
            producer = new SimpleProcuder(config);
            try {
                producer.start();
            } catch (Exception e) {
                log.error("producer start error: {}", e.getMessage());
            }
        }
    }

    @PreDestroy
    public void preDestroy(){
        if(producer != null){
            try {
                producer.stop();
            } catch (Exception e) {
                log.error("producer stop error: {}", e.getMessage());
            }
        }
    }

    @Override
    public void pushToQueue(Object data, String key, String topic) {
        executor.submit(()->{
            try {
                log.info("publish key: {} topic：{}", key, topic);
                // Checked inside the task, so a blank topic is only logged on a worker thread and
                // the caller is not told.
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


    private class MyProducerCallback implements  Callback{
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
            // A null exception means the send completed without error.
            if(e == null){
                log.info("msg published: msg[{}] topic[{}]", data.toString(), topic);
            }else{
                log.error(e.toString(), e);
            }
        }
    }

    private void publish(Object data, String key, String topic){
        KafkaMsg kafkaMsg = KafkaMsg.buildMsg(topic, key, data);

        try {
            log.debug(">>>>> publish {}:{} begin", key, topic);
            // get() blocks the worker until the send succeeds or fails, so the cost logged in
            // pushToQueue covers the whole round trip; failures are logged here, not rethrown.
            RecordMetadata metadata = producer.send(kafkaMsg, new MyProducerCallback(data, key, topic)).get();
            log.debug(">>>>> publish {}:{} end: {}", key, topic, JSON.toJSONString(metadata));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
