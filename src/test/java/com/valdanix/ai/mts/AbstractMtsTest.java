package com.valdanix.ai.mts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.valdanix.ai.alcs.AbstractIntegrationTest;
import com.valdanix.ai.base.dao.sql.IAlgorithmRepository;
import com.valdanix.ai.base.dao.sql.IHandlerRepository;
import com.valdanix.ai.base.dao.sql.IHandlerTreeRepository;
import com.valdanix.ai.base.dao.sql.IHandlerTypeRepository;
import com.valdanix.ai.base.job.SyncBaseDataTask;
import com.valdanix.ai.base.model.sql.Algorithm;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.base.model.sql.HandlerTree;
import com.valdanix.ai.base.model.sql.HandlerType;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.scheduler.HandlerScheduler;
import com.valdanix.ai.mts.scheduler.MtsSyncScheduler;

import java.awt.image.BufferedImage;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import standin.KafkaStandIn;
import standin.StandInApplication;

/**
 * The analysis part as the program joins it: handler trees configured as rows in base, loaded by
 * the sync tasks, fed frames through {@link HandlerScheduler}; the HTTP stand-in (platform, file
 * server, prediction, receivers) and a Kafka broker run in this JVM.
 */
public abstract class AbstractMtsTest extends AbstractIntegrationTest {

    protected static final String STANDIN;

    protected static final String KAFKA;

    static {
        try {
            ConfigurableApplicationContext standIn = StandInApplication.start(0);
            STANDIN = "http://127.0.0.1:" + StandInApplication.port(standIn);
            KAFKA = KafkaStandIn.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("standin", () -> STANDIN);
        registry.add("kafka.broker.list", () -> KAFKA);
    }

    @Autowired
    protected IHandlerTypeRepository handlerTypeRepository;

    @Autowired
    protected IHandlerTreeRepository handlerTreeRepository;

    @Autowired
    protected IHandlerRepository handlerRepository;

    @Autowired
    protected IAlgorithmRepository algorithmRepository;

    @Autowired
    protected SyncBaseDataTask baseSync;

    @Autowired
    protected MtsSyncScheduler mtsSync;

    @Autowired
    protected HandlerScheduler handlerScheduler;

    @Autowired
    protected VideoConfigCache videoConfigCache;

    protected final TestRestTemplate rest = new TestRestTemplate();

    /** A handler node of a tree: type code, config JSON, parent (null for the root). */
    protected static Handler node(String typeCode, Handler parent, Object config) {
        Handler handler = new Handler();
        handler.setId(UUID.randomUUID().toString());
        handler.setParentId(parent == null ? "-1" : parent.getId());
        handler.setName(typeCode);
        handler.setHandlerTypeId(typeCode);
        handler.setConfigJson(config instanceof String ? (String) config : JSON.toJSONString(config));
        return handler;
    }

    /**
     * Saves the tree of a new channel in base (a handler type row per node, an algorithm named
     * after the node's type), runs base's and the analysis part's sync, and answers the channel
     * config the captors would hand to {@link HandlerScheduler}.
     */
    protected VedioConfigDto channelWithTree(String captureType, String pictureClassId, Handler... nodes) {
        String channelId = "ch-" + UUID.randomUUID().toString().substring(0, 8);
        HandlerTree tree = new HandlerTree();
        tree.setId(UUID.randomUUID().toString());
        tree.setCode(channelId);
        tree.setName(channelId);
        tree.setChannelId(channelId);
        handlerTreeRepository.save(tree);
        for (Handler handler : nodes) {
            String code = handler.getHandlerTypeId();
            HandlerType type = new HandlerType();
            type.setId(UUID.randomUUID().toString());
            type.setCode(code);
            type.setName(code);
            handlerTypeRepository.save(type);
            Algorithm algorithm = new Algorithm();
            algorithm.setCode(code);
            algorithm.setName(code);
            handler.setAlgorithmId(algorithmRepository.save(algorithm).getId());
            handler.setHandlerTypeId(type.getId());
            handler.setTreeId(tree.getId());
            handler.setPictureClassId(pictureClassId);
            handlerRepository.save(handler);
        }
        baseSync.doJob();
        mtsSync.doJob();
        VedioConfigDto config = new VedioConfigDto();
        config.setVideoChannelId(channelId);
        config.setChannelCode(channelId);
        config.setChannelName(channelId);
        config.setTenantId("tenant-test");
        config.setCaptureType(captureType);
        config.setCaptureInterval(1000);
        return config;
    }

    /** Hands one frame to the channel's tree as a captor does. */
    protected void feed(VedioConfigDto config, BufferedImage image, String errorCode) throws Exception {
        videoConfigCache.put(config.getVideoChannelId(), config);
        handlerScheduler.handle(config, image, System.currentTimeMillis(), errorCode);
    }

    /** What the HTTP receiver stand-in named so has kept, waiting up to the given seconds for one. */
    protected JSONArray received(String receiver, int seconds) throws InterruptedException {
        JSONArray arrived = new JSONArray();
        for (int i = 0; i < seconds * 5 && arrived.isEmpty(); i++) {
            arrived = JSON.parseArray(rest.getForObject(STANDIN + "/receive/" + receiver, String.class));
            if (arrived.isEmpty()) {
                Thread.sleep(200);
            }
        }
        return arrived;
    }

    /** The address of a receiver of the HTTP stand-in. */
    protected static String receiver(String name) {
        return STANDIN + "/receive/" + name;
    }

    /** The values published to a Kafka topic under the key, waiting up to the given seconds for one. */
    protected static List<String> consume(String topic, String key, int seconds) {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, KAFKA);
        props.put(ConsumerConfig.GROUP_ID_CONFIG, UUID.randomUUID().toString());
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            consumer.subscribe(Collections.singletonList(topic));
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (values.isEmpty() && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
                    if (key.equals(record.key())) {
                        values.add(record.value());
                    }
                }
            }
        }
        return values;
    }
}
