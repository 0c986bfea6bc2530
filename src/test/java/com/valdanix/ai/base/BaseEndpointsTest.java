/*
 * Drives the base module's HTTP endpoints through TestRestTemplate and calls its sync job
 * directly, then checks MongoDB documents, repositories, caches and the JSON answers. A loopback
 * HttpServer is started once, in a static field, and serves fixed channel, tenant and
 * picture-class JSON. Its port is registered as a property before the application context is
 * built. Names are built from one random eight-character ID, so each run's rows and documents stay
 * apart from those of earlier runs in the same stores. Every response is parsed with fastjson and
 * judged by its rc field, zero for the success cases and nonzero for the error cases, and by its
 * ret payload.
 */
package com.valdanix.ai.base;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.valdanix.ai.alcs.AbstractIntegrationTest;
import com.valdanix.ai.base.cache.AlgorithmCache;
import com.valdanix.ai.base.cache.HandlerTreeInstanceCache;
import com.valdanix.ai.base.cache.HandlerTypeCache;
import com.valdanix.ai.base.dao.sql.IAlgorithmRepository;
import com.valdanix.ai.base.dao.sql.IHandlerRepository;
import com.valdanix.ai.base.dao.sql.IHandlerTreeRepository;
import com.valdanix.ai.base.dao.sql.IHandlerTypeRepository;
import com.valdanix.ai.base.dao.sql.IModelResposity;
import com.valdanix.ai.base.dao.sql.IModelSignResposity;
import com.valdanix.ai.base.dao.sql.IVideoFileProcessRepository;
import com.valdanix.ai.base.dao.sql.IVideoFileRepository;
import com.valdanix.ai.base.job.SyncBaseDataTask;
import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.ai.base.model.mongo.Pic;
import com.valdanix.ai.base.model.mongo.RepushData;
import com.valdanix.ai.base.model.mongo.Tag;
import com.valdanix.ai.base.model.sql.Algorithm;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.base.model.sql.HandlerTree;
import com.valdanix.ai.base.model.sql.HandlerType;
import com.valdanix.ai.base.model.sql.Model;
import com.valdanix.ai.base.model.sql.ModelSign;
import com.valdanix.ai.base.model.sql.VideoFile;
import com.valdanix.ai.base.model.sql.VideoFileProcess;
import com.valdanix.ai.base.service.IModelService;
import com.valdanix.ai.base.service.impl.VideoFileProcessServiceImpl;
import com.valdanix.ai.base.service.impl.ViolationServiceImpl;
import com.valdanix.ai.base.utils.TimeUtils;
import com.valdanix.ai.commons.dto.AlarmDto;
import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.SortInfo;
import com.valdanix.ai.commons.dto.TagDto;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base's endpoints and sync task through the running program; the platform answers from a small
 * HTTP server here, and with no Kafka broker the alarm pushes end up stored for resending.
 */
class BaseEndpointsTest extends AbstractIntegrationTest {

    /**
     * The first eight characters of a UUID string are always hex digits, so this gives a suffix
     * such as a1b2c3d4 with no dash for every channel, tenant, tree and code name.
     */
    private static final String ID = UUID.randomUUID().toString().substring(0, 8);
    private static final String CHANNEL = "ch-" + ID;
    private static final String TENANT = "tenant-" + ID;
    /**
     * Created during class initialisation, so the server is already listening when platformAddress
     * reads its port; nothing in this class stops it.
     */
    private static final HttpServer PLATFORM = platform();

    /**
     * Runs before the application context is built, so the properties added here take part in
     * context startup; each value is a supplier that is read at that point.
     */
    @DynamicPropertySource
    static void platformAddress(DynamicPropertyRegistry registry) {
        registry.add("standin", () -> "http://127.0.0.1:" + PLATFORM.getAddress().getPort());
        // Gives the Kafka settings an address on port 1 of loopback; the alarm test depends on its
        // pushes ending up as RepushData documents.
        registry.add("kafka.broker.list", () -> "127.0.0.1:1");
    }

    /** Platform answers: one stream channel, one tenant, one picture class. */
    private static HttpServer platform() {
        try {
            // Port 0 lets the OS choose a free port, which is read back via getAddress; a backlog
            // of 0 leaves the backlog to the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The channel has captureType stream and the generated tenant; the sync test later
            // expects it in channel/findAll, keyed by its videoChannelId.
            answer(server, "/platform/channels", "{\"data\":[{\"videoChannelId\":\"" + CHANNEL + "\",\"channelCode\":\""
                    + CHANNEL + "\",\"channelName\":\"cam " + ID + "\",\"tenantId\":\"" + TENANT + "\",\"captureType\":\"stream\"}]}");
            answer(server, "/platform/tenants", "{\"data\":[{\"tenantId\":\"" + TENANT + "\",\"tenantName\":\"T\"}]}");
            // This answer uses the rc/ret envelope instead of data; the sync test expects id
            // pc-<ID> to show up in pictureClass/findAll.
            answer(server, "/platform/pictureClasses", "{\"rc\":0,\"ret\":[{\"id\":\"pc-" + ID + "\",\"code\":\"pc\"}]}");
            // Started before returning, so the first sync finds the server listening.
            server.start();
            return server;
        } catch (IOException e) {
            // A static field initialiser cannot throw a checked IOException, so the failure is
            // wrapped; the test class then fails to initialise.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The handler ignores the request method and always answers with status 200 and the same JSON;
     * HttpServer matches contexts by path prefix, so subpaths get this answer too.
     */
    private static void answer(HttpServer server, String path, String json) {
        server.createContext(path, exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length given is the byte count of the UTF-8 body, not the string length, so the
            // declared Content-Length matches the bytes written.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the response body stream ends the exchange, so try-with-resources completes
            // each answer.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private MongoTemplate mongo;
    @Autowired
    private SyncBaseDataTask syncTask;
    @Autowired
    private AlgorithmCache algorithmCache;
    @Autowired
    private HandlerTypeCache handlerTypeCache;
    @Autowired
    private HandlerTreeInstanceCache handlerTreeInstanceCache;
    @Autowired
    private IAlgorithmRepository algorithmRepository;
    @Autowired
    private IHandlerTypeRepository handlerTypeRepository;
    @Autowired
    private IHandlerTreeRepository handlerTreeRepository;
    @Autowired
    private IHandlerRepository handlerRepository;
    @Autowired
    private IModelResposity modelRepository;
    @Autowired
    private IModelSignResposity modelSignRepository;
    @Autowired
    private IVideoFileRepository videoFileRepository;
    @Autowired
    private IVideoFileProcessRepository videoFileProcessRepository;
    @Autowired
    private IModelService modelService;
    @Autowired
    private ViolationServiceImpl violationService;
    @Autowired
    private VideoFileProcessServiceImpl videoFileProcessService;

    /**
     * Posts one alarm carrying the same tag twice, then expects one Monitor, one Pic, two Tags for
     * that Pic, and RepushData for both alarm topics.
     */
    @Test
    void alarmStoresMonitorPicTagsAndPushesToBothTopics() throws Exception {
        String channel = "alarm-" + ID;
        TagDto tag = new TagDto();
        tag.setSignId("sign-" + ID);
        tag.setBox(new int[]{1, 2, 3, 4});
        // The third AlarmDto argument, 720, comes back as the Pic's height; the tag list holds the
        // same object twice, and both copies are stored, so tags are not deduplicated.
        assertThat(post("alarm/processAlarm", new AlarmDto(monitor(channel), null, 720, 1280, Arrays.asList(tag, tag)))
                .getIntValue("rc")).isZero();

        List<Monitor> monitors = mongo.find(query(where("channelId").is(channel)), Monitor.class);
        assertThat(monitors).singleElement().satisfies(m -> assertThat(m.isDeleted()).isFalse());
        List<Pic> pics = mongo.find(query(where("channelId").is(channel)), Pic.class);
        assertThat(pics).singleElement().satisfies(p -> {
            // Type 5 is what processAlarm stores for its Pic when the request carries a null pic
            // type.
            assertThat(p.getType()).isEqualTo(5);
            assertThat(p.getFileId()).isEqualTo("ori-" + channel);
            assertThat(p.getHeight()).isEqualTo(720);
        });
        // Tags point to their Pic by picId, so the id of the Pic found above selects them.
        assertThat(mongo.find(query(where("picId").is(pics.get(0).getId())), Tag.class))
                .extracting(Tag::getSignId).containsExactly(tag.getSignId(), tag.getSignId());

        // The pushes are awaited rather than expected at once: the loop polls every 500 ms for up
        // to 30 seconds until RepushData keyed by the channel covers two topics, and a timeout
        // falls through to the assertion below.
        Set<String> topics = Collections.emptySet();
        for (long end = System.currentTimeMillis() + 30_000; topics.size() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            topics = mongo.find(query(where("key").is(channel)), RepushData.class).stream()
                    .map(RepushData::getTopic).collect(Collectors.toSet());
        }
        // The second topic is AI_ALARM_ followed by the monitor's modelCode, here
        // model-alarm-<ID>.
        assertThat(topics).containsExactlyInAnyOrder("AI_ALARM", "AI_ALARM_model-" + channel);
    }

    /**
     * processLowConfidence and savePic each store only a Pic and no Monitor; the low-confidence
     * Pic gets type 3, and savePic keeps the type 4 it was sent.
     */
    @Test
    void lowConfidenceAndSavePicStoreOnlyAPicOfTheirType() {
        String channel = "pic-" + ID;
        assertThat(post("alarm/processLowConfidence", new AlarmDto(monitor(channel), null, 10, 10, null))
                .getIntValue("rc")).isZero();
        assertThat(post("alarm/savePic", new AlarmDto(monitor(channel), 4, 10, 10, null)).getIntValue("rc")).isZero();

        assertThat(mongo.find(query(where("channelId").is(channel)), Pic.class)).extracting(Pic::getType)
                .containsExactlyInAnyOrder(3, 4);
        assertThat(mongo.find(query(where("channelId").is(channel)), Monitor.class)).isEmpty();
    }

    /**
     * Bad input is answered with a nonzero rc rather than an exception reaching the client: an
     * empty alarm body, a savePic without a pic type, and findByTreeId without a treeId.
     */
    @Test
    void alarmWithoutMonitorOrPicTypeAnswersAnError() {
        assertThat(post("alarm/processAlarm", Collections.emptyMap()).getIntValue("rc")).isNotZero();
        // The same body with pic type 4 succeeds in the previous test, so the null pic type alone
        // causes the error.
        assertThat(post("alarm/savePic", new AlarmDto(monitor("err-" + ID), null, 10, 10, null))
                .getIntValue("rc")).isNotZero();
        assertThat(get("handler/findByTreeId").getIntValue("rc")).isNotZero();
    }

    @Test
    void handlersOfATreeAndModelDetails() throws Exception {
        String treeId = "tree-" + ID;
        // Two handlers of one tree with different parent ids; findByTreeId returns both, so it
        // does not filter by parent.
        handlerRepository.saveAll(Arrays.asList(handler(treeId, "-1"), handler(treeId, "h-" + ID)));
        Model model = new Model();
        model.setModelName("model " + ID);
        model.setModelCode("code-" + ID);
        model.setModelType((short) 1);
        // save returns the stored entity, and its generated id is used by the model lookup below.
        model = modelRepository.save(model);
        ModelSign sign = new ModelSign();
        sign.setModelId(model.getId());
        sign.setKey("person");
        sign.setVal("人");
        modelSignRepository.save(sign);

        JSONObject handlers = get("handler/findByTreeId?treeId=" + treeId);
        assertThat(handlers.getIntValue("rc")).isZero();
        assertThat(handlers.getJSONArray("ret")).hasSize(2);
        JSONObject detail = get("model/findById?id=" + model.getId()).getJSONObject("ret");
        assertThat(detail.getString("modelCode")).isEqualTo("code-" + ID);
        // modelTypeName is the text the service derives for modelType 1, and signList carries the
        // saved ModelSign.
        assertThat(detail.getString("modelTypeName")).isEqualTo("目标检测");
        assertThat(detail.getJSONArray("signList").getJSONObject(0).getString("key")).isEqualTo("person");

        // An unknown tree gives an empty ret list, while an unknown model id still answers rc 0,
        // with a null ret rather than an error.
        assertThat(get("handler/findByTreeId?treeId=unknown-" + ID).getJSONArray("ret")).isEmpty();
        JSONObject unknownModel = get("model/findById?id=unknown-" + ID);
        assertThat(unknownModel.getIntValue("rc")).isZero();
        assertThat(unknownModel.get("ret")).isNull();
        // violationService.findById also returns null for an unknown id instead of throwing.
        assertThat(violationService.findById("unknown-" + ID)).isNull();
    }

    @Test
    void modelPagesFilterByEqualityWithoutSortOrFilterList() {
        Model model = new Model();
        model.setModelName("eq " + ID);
        model.setModelCode("eq-" + ID);
        model.setModelType((short) 1);
        modelRepository.save(model);
        QueryCondition equal = new QueryCondition();
        // One equality filter on modelCode plus a descending sort; exactly one model matches
        // because its code carries this run's ID.
        equal.getFilterPropertyMap().add(new Condition("modelCode", "EQ", "eq-" + ID));
        equal.getSortValueMap().add(SortInfo.builder().code("modelCode").sort(SortInfo.DESC).build());

        assertThat(modelService.find(equal).getItems()).extracting("modelCode").containsExactly("eq-" + ID);
        // getModelList looks up by model name and returns entries whose val field holds that name.
        assertThat(modelService.getModelList("eq " + ID)).extracting("val").containsExactly("eq " + ID);
        // A QueryCondition built with all four constructor arguments null still pages without
        // error and counts at least the model saved above.
        assertThat(modelService.find(new QueryCondition(null, null, null, null)).getRowCount()).isPositive();
    }

    @Test
    void timesFormatFromManyThreadsAsFromOne() {
        // 20,000 instants spaced one millisecond short of a day apart, starting at
        // 1,600,000,000,000 ms, so the time of day shifts across the range; e.g. i = 1 gives
        // 1,600,086,399,999.
        List<Long> times = LongStream.range(0, 20_000).mapToObj(i -> 1_600_000_000_000L + i * 86_399_999L)
                .collect(Collectors.toList());
        // One SimpleDateFormat used from a sequential stream is the reference; the parallel stream
        // calls TimeUtils from many threads at once, and equal lists in the same order show that
        // no result was mixed up.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertThat(times.parallelStream().map(TimeUtils::formatYMDHMSTime).collect(Collectors.toList()))
                .isEqualTo(times.stream().map(format::format).collect(Collectors.toList()));
    }

    @Test
    void newProcessFollowsTheFilesLastProcess() {
        VideoFile file = videoFile();
        file.setProcessVersion(null);
        // With the file's processVersion cleared, startProcess numbers the new process 1, one past
        // the version-0 process that videoFile() saved.
        assertThat(videoFileProcessService.startProcess(file).getProcessVersion()).isEqualTo(1);
    }

    @Test
    void syncFillsCachesAndChannelsAndVideoFileProgressEndsItsChannel() {
        Algorithm algorithm = new Algorithm();
        algorithm.setCode("alg-" + ID);
        algorithm = algorithmRepository.save(algorithm);
        HandlerType type = new HandlerType();
        type.setId("type-" + ID);
        // The handler type names its algorithm only by id inside JSON; after sync the cache
        // resolves it to the full algorithm, whose code is checked.
        type.setAlgorithmListJson("[{\"id\":\"" + algorithm.getId() + "\"}]");
        handlerTypeRepository.save(type);
        HandlerTree tree = new HandlerTree();
        tree.setId("inst-" + ID);
        // The tree is bound to the channel served by the local server, so sync shows it as that
        // channel's handlerTree.
        tree.setChannelId(CHANNEL);
        handlerTreeRepository.save(tree);
        VideoFile file = videoFile();

        // After one run, the caches and findAll endpoints below reflect both the saved rows and
        // the local server's answers.
        syncTask.doJob();

        assertThat(algorithmCache.getById(algorithm.getId()).getCode()).isEqualTo("alg-" + ID);
        assertThat(handlerTypeCache.getById(type.getId()).getAlgorithmList()).extracting("code").containsExactly("alg-" + ID);
        assertThat(handlerTreeInstanceCache.getByChannelId(CHANNEL).getId()).isEqualTo(tree.getId());
        assertThat(ids(get("tenant/findAll"))).contains(TENANT);
        assertThat(ids(get("pictureClass/findAll"))).contains("pc-" + ID);
        assertThat(ids(get("algorithm/findAll"))).contains(algorithm.getId());
        assertThat(ids(get("handlerType/findAll"))).contains(type.getId());
        assertThat(ids(get("handlerTree/findAll"))).contains(tree.getId());
        Map<String, JSONObject> channels = channels();
        assertThat(channels.get(CHANNEL).getJSONObject("handlerTree").getString("id")).isEqualTo(tree.getId());
        // A video file still in processing appears as a channel keyed by the file id, with its
        // videoCode as channelCode and its process's filePath under fileConfig.
        assertThat(channels.get(file.getId()).getString("channelCode")).isEqualTo(file.getVideoCode());
        assertThat(channels.get(file.getId()).getJSONObject("fileConfig").getString("filePath")).isEqualTo("/v/" + ID);

        // Reports the version-0 process saved by videoFile() as finished, with rate 1.0.
        JSONObject progress = new JSONObject();
        progress.put("videoFileId", file.getId());
        progress.put("processVersion", 0);
        progress.put("processRate", 1.0);
        assertThat(post("videoFile/updateProcess", progress).getIntValue("rc")).isZero();
        syncTask.doJob();
        // After a second sync the finished file no longer appears as a channel, while the
        // platform's stream channel stays.
        assertThat(channels()).containsKey(CHANNEL).doesNotContainKey(file.getId());
    }

    /**
     * Saves a VideoFile in processing status at version 0, plus a matching process row at version
     * 0 with rate 0, both with a frame interval of 5; returns the saved file, which carries its
     * generated id.
     */
    private VideoFile videoFile() {
        VideoFile file = new VideoFile();
        file.setVideoCode("vc-" + ID);
        file.setCaptureIntervalType("frame");
        file.setFrameInterval(5);
        file.setProcessStatus("processing");
        file.setProcessVersion(0);
        file = videoFileRepository.save(file);
        VideoFileProcess process = new VideoFileProcess();
        process.setVideoFileId(file.getId());
        process.setProcessVersion(0);
        process.setFilePath("/v/" + ID);
        process.setCaptureIntervalType("frame");
        process.setFrameInterval(5);
        process.setProcessStatus("processing");
        process.setProcessRate(0D);
        videoFileProcessRepository.save(process);
        return file;
    }

    private Map<String, JSONObject> channels() {
        JSONArray list = get("channel/findAll").getJSONArray("ret");
        // Collectors.toMap throws IllegalStateException when two channels share a videoChannelId,
        // so duplicate channels fail the test here.
        return list.stream().map(o -> (JSONObject) o).collect(Collectors.toMap(c -> c.getString("videoChannelId"), c -> c));
    }

    /**
     * Checks that rc is zero first, then collects the id field of every ret entry.
     */
    private List<String> ids(JSONObject result) {
        assertThat(result.getIntValue("rc")).isZero();
        return result.getJSONArray("ret").stream().map(o -> ((JSONObject) o).getString("id")).collect(Collectors.toList());
    }

    /**
     * Derives each file id and the model code from the channel, e.g. channel alarm-<ID> gives
     * modelCode model-alarm-<ID>, which the alarm test's second topic follows; the time is the
     * current moment.
     */
    private static MonitorDto monitor(String channel) {
        MonitorDto dto = new MonitorDto();
        dto.setChannelId(channel);
        dto.setModelCode("model-" + channel);
        dto.setOriFileId("ori-" + channel);
        dto.setFileId("res-" + channel);
        dto.setTime(System.currentTimeMillis());
        return dto;
    }

    private static Handler handler(String treeId, String parentId) {
        Handler handler = new Handler();
        // A fresh random id per handler lets one tree hold several handlers.
        handler.setId(UUID.randomUUID().toString());
        handler.setTreeId(treeId);
        handler.setParentId(parentId);
        return handler;
    }

    private JSONObject get(String path) {
        // Paths are resolved under /ai/base/ on the running test server; the answer is read as a
        // String and parsed with fastjson, so tests can read rc and ret directly.
        return JSON.parseObject(rest.getForObject("/ai/base/" + path, String.class));
    }

    private JSONObject post(String path, Object body) {
        // The body is serialised to JSON by the rest template, so the empty Map in the error test
        // goes out as {}.
        return JSON.parseObject(rest.postForObject("/ai/base/" + path, body, String.class));
    }
}
