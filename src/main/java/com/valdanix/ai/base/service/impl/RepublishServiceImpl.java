/*
 * Redelivers messages that earlier failed Kafka sends left in MongoDB, deleting each record once
 * its resend succeeds. The bean only exists when spring.application.name is ai-base. repush walks
 * the stored records in ascending time order, one page at a time, and hands each one to publish,
 * which sends without waiting. The callback deletes the record by id on success and only logs on
 * failure, which leaves the record for a later repush. The static producer is built once in init
 * and stopped in preDestroy.
 */
package com.valdanix.ai.base.service.impl;

import com.valdanix.ai.base.dao.mongo.RePushDataRepository;
import com.valdanix.ai.base.model.mongo.RepushData;
import com.valdanix.ai.base.service.IRepushService;
import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.msg.KafkaMsg;
import com.valdanix.util.kafka.producer.IProducerConfig;
import com.valdanix.util.kafka.producer.SimpleProcuder;
import com.valdanix.util.kafka.producer.SimpleProducerConfig;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("'${spring.application.name}'.equals('ai-base')")
public class RepublishServiceImpl implements IRepushService {
    private static final Logger log = LoggerFactory.getLogger(RepublishServiceImpl.class);

    @Value("${kafka.broker.list}")
    private String brokerList;

    /**
     * Static and shared; init builds it only while it is still null.
     */
    private static IProducer producer;

    /**
     * Maximum number of records fetched by each query in repush.
     */
    private static final int PAGE_SIZE = 1000;

    @Autowired
    private RePushDataRepository repushDataRepository;

    @PostConstruct
    public void init() {
        if (producer == null) {
            // Uses the same retry and single in-flight settings as the publisher, keeping resends
            // in order per partition; max.request.size is not raised here.
            IProducerConfig config = new SimpleProducerConfig(brokerList, "MPS");
            config.put("retries", 3);
            config.put("max.in.flight.requests.per.connection",1);
            producer = new SimpleProcuder(config);
            try {
                producer.start();
            } catch (Exception e) {
                log.error("producer start error: {}", e.getMessage());
            }
        }
    }

    @PreDestroy
    public void preDestroy() {
        if (producer != null) {
            try {
                producer.stop();
            } catch (Exception e) {
                log.error("producer stop error: {}", e.getMessage());
            }
        }
    }

    @Override
    public void repush() {
        // Time cursor: starting at 0, the first query takes every record with a positive time.
        long time = 0;
        while (true) {
            // The query always asks for page 0 and moves the window by time instead, so records
            // deleted by callbacks do not shift later pages. With 2500 records, three queries
            // return 1000, 1000 and 500, and a fourth returns none and ends the loop.
            Query query = new Query(Criteria.where("time").gt(time));
            query.with(Sort.by(Sort.Direction.ASC, "time"));
            List<RepushData> repushDataList = repushDataRepository.find(query, PageRequest.of(0, PAGE_SIZE)).getContent();
            if (repushDataList.size() == 0) {
                return;
            }
            for (RepushData repushData : repushDataList) {
                // Advancing to each record's time makes the next query start strictly after the
                // last record sent.
                time = repushData.getTime();
                publish(repushData);
            }
        }
    }

    private void publish(RepushData repushData) {
        KafkaMsg kafkaMsg = KafkaMsg.buildMsg(repushData.getTopic(), repushData.getKey(), repushData.getData());
        log.info("publish {}", kafkaMsg);
        try {
            // send is not awaited, so the loop keeps going while results arrive through the
            // callback. An exception thrown right away is only logged, and the record stays
            // stored.
            producer.send(kafkaMsg, new MyProducerCallback(repushData.getId()));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private class MyProducerCallback implements Callback {
        private String id;

        public MyProducerCallback(String id) {
            this.id = id;
        }

        @Override
        public void onCompletion(RecordMetadata recordMetadata, Exception e) {
            if (e == null) {
                log.info("{} published", id);
                // Deletion waits for Kafka's confirmation, so a record is removed only after its
                // resend succeeded.
                repushDataRepository.deleteById(id);
            } else {
                // On failure the record is left in place for the next repush call.
                log.error(e.getMessage(), e);
            }
        }
    }
}
