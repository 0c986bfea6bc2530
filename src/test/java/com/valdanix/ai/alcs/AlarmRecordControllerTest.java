/*
 * Drives the running program over HTTP: alarms are posted to base's processAlarm endpoint and then
 * read back through the alarm centre's /cloud/ai/alarm endpoints and jobs. One test instance
 * serves all tests, so the signs and alarm ids set in recordAlarms are shared. Every tenant,
 * channel and model name carries a random per-run suffix to keep rows from earlier runs out of the
 * filters. Tests that add alarms use their own tenants so the three shared alarms keep their
 * counts, and alarm lists arrive newest first, which the expected id orders rely on.
 */
package com.valdanix.ai.alcs;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdanix.ai.alcs.job.SyncTenantSignSetTask;
import com.valdanix.ai.base.dao.sql.IModelSignResposity;
import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.ai.base.model.sql.ModelSign;
import com.valdanix.cloud.tts.SimpleJobTaskRunner;
import com.valdanix.cloud.tts.dto.ReturnT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The alarm centre's endpoints and jobs on alarms recorded through base's processAlarm endpoint:
 * a1 (channel 1, helmet), a2 (channel 1, fire), a3 (channel 2, helmet), in that order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AlarmRecordControllerTest extends AbstractIntegrationTest {

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private IModelSignResposity signRepository;
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Starts a job by its registered name, as endAlarmJobEndsOldAlarms does.
     */
    @Autowired
    private SimpleJobTaskRunner jobRunner;
    @Autowired
    private SyncTenantSignSetTask syncTenantSignSetTask;

    /**
     * Eight characters of a random UUID, shared by every name built below.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);
    private final String tenant = "tenant-" + run;
    private final String ch1 = "ch1-" + run;
    private final String ch2 = "ch2-" + run;
    /**
     * Taken when the instance is built, before any alarm is posted, so startTime=start covers all
     * alarms of this run.
     */
    private final long start = System.currentTimeMillis();
    private String helmet;
    private String fire;
    private String a1;
    private String a2;
    private String a3;

    /**
     * The per-class lifecycle lets this non-static method run once and keep its fields for all
     * tests.
     */
    @BeforeAll
    void recordAlarms() {
        helmet = sign("helmet", "未戴安全帽");
        fire = sign("fire", "烟火");
        record(tenant, ch1, helmet, "未戴安全帽");
        record(tenant, ch1, fire, "烟火");
        record(tenant, ch2, helmet, "未戴安全帽");
        // Lists come newest first, so a3, the last alarm posted, comes back at index 0.
        List<String> ids = ids(find(Map.of("tenantId", tenant)).get("items"));
        assertThat(ids).hasSize(3);
        a3 = ids.get(0);
        a2 = ids.get(1);
        a1 = ids.get(2);
    }

    @Test
    void statusLists() {
        assertThat(get("getAlarmStatus").get("ret").toString())
                .isEqualTo("[{\"key\":0,\"val\":\"报警中\"},{\"key\":1,\"val\":\"已结束\"}]");
        assertThat(get("getApprovalStatus").get("ret").toString())
                .isEqualTo("[{\"key\":0,\"val\":\"未核准\"},{\"key\":1,\"val\":\"已核准\"}]");
    }

    @Test
    void alarmTypesAreKeptPerTenantAndSynced() {
        // Both shared signs are listed for the tenant with their names.
        assertThat(get("getAlarmTypes?tenantId=" + tenant).get("ret").toString())
                .contains("{\"key\":\"" + helmet + "\",\"val\":\"未戴安全帽\"}", "{\"key\":\"" + fire + "\",\"val\":\"烟火\"}");
        String other = "other-" + run;
        assertThat(get("getAlarmTypes?tenantId=" + other).get("ret")).isEmpty();
        // Posting an alarm for a new tenant does not add its type at once; only the sync job below
        // does.
        record(other, "ch3-" + run, fire, "烟火");
        assertThat(get("getAlarmTypes?tenantId=" + other).get("ret")).isEmpty();
        syncTenantSignSetTask.doJob();
        assertThat(get("getAlarmTypes?tenantId=" + other).get("ret").toString())
                .isEqualTo("[{\"key\":\"" + fire + "\",\"val\":\"烟火\"}]");
    }

    @Test
    void alarmingChannelsAndLatestAlarm() {
        // One latest alarm per channel since start: a3 for ch2 and a2 for ch1, since a2 is newer
        // than a1. With only channelId, just ch1's a2 comes back.
        assertThat(ids(get("findAlarmChannels?tenantId=" + tenant + "&startTime=" + start).get("ret")))
                .containsExactly(a3, a2);
        assertThat(ids(get("findAlarmChannels?startTime=" + start + "&channelId=" + ch1).get("ret")))
                .containsExactly(a2);
        assertThat(get("findLastestAlarm?channelId=" + ch1).get("ret").get("id").asText()).isEqualTo(a2);
    }

    @Test
    void alarmsByCreateTime() {
        // Using a2's own creation time as endTime includes a2, while a3, posted at least 5 ms
        // later, is excluded.
        long a2Time = get("findById?id=" + a2).get("ret").get("createTime").asLong();
        String url = "findAlarmByCreateTime?tenantId=" + tenant + "&startTime=" + start + "&endTime=";
        assertThat(ids(get(url + a2Time).get("ret"))).containsExactly(a2, a1);
        // A non-numeric endTime is answered in the body with rc 1 and this message.
        JsonNode bad = get(url + "tomorrow");
        assertThat(bad.get("rc").asInt()).isEqualTo(1);
        assertThat(bad.get("err").asText()).isEqualTo("结束时间非法");
    }

    @Test
    void findFiltersAndPages() {
        // The helmet filter for the tenant finds a3 and a1; channel ch1 with fire finds only a2.
        assertThat(ids(find(Map.of("tenantId", tenant, "alarmType", helmet)).get("items"))).containsExactly(a3, a1);
        assertThat(ids(find(Map.of("channelId", ch1, "alarmType", fire)).get("items"))).containsExactly(a2);
        // pageIndex is zero-based, so page 1 of size 1 is the second newest, a2, while rowCount
        // still counts all three alarming records.
        JsonNode page = find(Map.of("tenantId", tenant, "alarmStatus", 0, "pageIndex", 1, "pageSize", 1));
        assertThat(ids(page.get("items"))).containsExactly(a2);
        assertThat(page.get("rowCount").asLong()).isEqualTo(3);
    }

    @Test
    void approve() {
        // Approval also sets approvalStatus to 1, which the status filters below then split on.
        assertThat(get("approve?alarmId=" + a1 + "&isRepeat=false&isWrong=true&remarks=误报").get("rc").asInt()).isZero();
        JsonNode alarm = get("findById?id=" + a1).get("ret");
        assertThat(alarm.get("approvalStatus").asInt()).isEqualTo(1);
        assertThat(alarm.get("wrong").asBoolean()).isTrue();
        assertThat(alarm.get("repeat").asBoolean()).isFalse();
        assertThat(alarm.get("remarks").asText()).isEqualTo("误报");
        assertThat(ids(find(Map.of("tenantId", tenant, "approvalStatus", 1)).get("items"))).containsExactly(a1);
        assertThat(ids(find(Map.of("tenantId", tenant, "approvalStatus", 0)).get("items"))).containsExactly(a3, a2);

        // An unknown alarm id gives rc 1 with the message 记录不存在.
        JsonNode unknown = get("approve?alarmId=" + UUID.randomUUID() + "&isRepeat=false&isWrong=false");
        assertThat(unknown.get("rc").asInt()).isEqualTo(1);
        assertThat(unknown.get("err").asText()).isEqualTo("记录不存在");
    }

    @Test
    void detailsWithPicturesAndTags() {
        // The details carry the one picture processAlarm stored: type 5 with the alarm's original
        // file id, and its tag resolved to the sign's key with the box as posted.
        JsonNode alarm = get("findByIdWithPics?id=" + a2).get("ret");
        assertThat(alarm.get("resultSignId").asText()).isEqualTo(fire);
        assertThat(alarm.get("alarmStatus").asInt()).isZero();
        assertThat(alarm.get("approvalStatus").asInt()).isZero();
        JsonNode pics = alarm.get("pics");
        assertThat(pics).hasSize(1);
        assertThat(pics.get(0).get("type").asInt()).isEqualTo(5);
        assertThat(pics.get(0).get("fileId").asText()).isEqualTo(alarm.get("oriFileId").asText());
        JsonNode tag = pics.get(0).get("tags").get(0);
        assertThat(tag.get("signKey").asText()).isEqualTo("fire");
        assertThat(tag.get("box").toString()).isEqualTo("[10,20,110,70]");
    }

    @Test
    void tagOfAnUnknownSignIsLeftOut() {
        String noSign = "no-sign-" + run;
        // The tenant and the sign id share one value for which no sign was saved, so the tag
        // cannot be resolved.
        record(noSign, "ch5-" + run, noSign, "?");
        String id = ids(find(Map.of("tenantId", noSign)).get("items")).get(0);
        // neither a null entry nor a tag without its sign
        assertThat(get("findByIdWithPics?id=" + id).get("ret").get("pics").get(0).get("tags")).isEmpty();
    }

    @Test
    void report() {
        String filter = "{\"tenantId\":\"" + tenant + "\",\"startTime\":" + start + ",\"endTime\":" + System.currentTimeMillis() + "}";
        // The report endpoint takes its filter as a JSON string in the parameters query value,
        // expanded from {p}. It answers with result, data and msg instead of rc, ret and err.
        JsonNode report = rest.postForObject("/cloud/ai/alarm/getReport?parameters={p}", null, JsonNode.class, filter);
        assertThat(report.get("result").asInt()).isZero();
        assertThat(report.get("data").get("total").asLong()).isEqualTo(3);
        // Of the three shared alarms, helmet counts two (a1 and a3) and fire one (a2), in the
        // order expected here.
        assertThat(report.get("data").get("data").toString()).isEqualTo("["
                + "{\"alarmType\":\"" + helmet + "\",\"alarmTypeName\":\"未戴安全帽\",\"count\":2},"
                + "{\"alarmType\":\"" + fire + "\",\"alarmTypeName\":\"烟火\",\"count\":1}]");

        JsonNode noTenant = rest.postForObject("/cloud/ai/alarm/getReport?parameters={p}", null, JsonNode.class,
                "{\"startTime\":" + start + ",\"endTime\":" + System.currentTimeMillis() + "}");
        // A missing tenantId is rejected with result 1.
        assertThat(noTenant.get("result").asInt()).isEqualTo(1);
        assertThat(noTenant.get("msg").asText()).isEqualTo("租户id不能为空");
    }

    @Test
    void endAlarmJobEndsOldAlarms() {
        String old = "old-" + run;
        record(old, "ch4-" + run, helmet, "未戴安全帽");
        String id = ids(find(Map.of("tenantId", old)).get("items")).get(0);
        // Moves the new alarm's creation time an hour before start so the job treats it as old;
        // the shared alarms keep their recent times.
        mongoTemplate.updateFirst(Query.query(Criteria.where("id").is(id)),
                Update.update("createTime", start - 3600_000), Monitor.class);

        ReturnT<String> returnT = jobRunner.run("endAlarmJob");
        assertThat(returnT.getCode()).isEqualTo(ReturnT.SUCCESS_CODE);
        JsonNode ended = get("findById?id=" + id).get("ret");
        assertThat(ended.get("alarmStatus").asInt()).isEqualTo(1);
        // The job stamps an end time no earlier than start.
        assertThat(ended.get("endTime").asLong()).isGreaterThanOrEqualTo(start);
        // With the alarm ended, that tenant has no alarming channel left, even from time 0.
        assertThat(get("findAlarmChannels?tenantId=" + old + "&startTime=0").get("ret")).isEmpty();
        // a3 is recent, so the job leaves it alarming.
        assertThat(get("findById?id=" + a3).get("ret").get("alarmStatus").asInt()).isZero();
    }

    /**
     * Saves a sign for this run's model and returns its generated id, which the alarms use as
     * resultSignId and the alarm type list reports as key.
     */
    private String sign(String key, String val) {
        ModelSign sign = new ModelSign();
        sign.setModelId("model-" + run);
        sign.setKey(key);
        sign.setVal(val);
        return signRepository.save(sign).getId();
    }

    /**
     * Records an alarm with one tagged box through base, as the analysis part does.
     */
    private void record(String tenantId, String channelId, String signId, String signName) {
        // Builds the body that processAlarm is sent: the monitor record, the frame size and one
        // tagged box.
        Map<String, Object> monitor = new HashMap<>();
        monitor.put("tenantId", tenantId);
        monitor.put("channelId", channelId);
        monitor.put("modelCode", "model-" + run);
        monitor.put("resultSignId", signId);
        monitor.put("result", signName);
        // A fresh original file id per alarm, which detailsWithPicturesAndTags checks against the
        // picture's fileId.
        monitor.put("oriFileId", "ori-" + UUID.randomUUID());
        monitor.put("time", System.currentTimeMillis());
        // detailsWithPicturesAndTags reads this box back as [10,20,110,70].
        Map<String, Object> tag = Map.of("signId", signId, "box", new int[]{10, 20, 110, 70});
        Map<String, Object> alarm = Map.of("monitor", monitor, "height", 1080, "width", 1920, "tags", List.of(tag));
        assertThat(rest.postForObject("/ai/base/alarm/processAlarm", alarm, JsonNode.class).get("rc").asInt()).isZero();
        try {
            // keeps the creation times of consecutive alarms apart
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    private JsonNode get(String path) {
        return rest.getForObject("/cloud/ai/alarm/" + path, JsonNode.class);
    }

    private JsonNode find(Map<String, Object> filters) {
        // Defaults to the first page of ten. The filters go in afterwards so their values win, and
        // the HashMap copy is needed because Map.of cannot be changed.
        Map<String, Object> query = new HashMap<>(Map.of("pageIndex", 0, "pageSize", 10));
        query.putAll(filters);
        JsonNode result = rest.postForObject("/cloud/ai/alarm/find", query, JsonNode.class);
        // Each find asserts rc 0, so a rejected query fails at the call.
        assertThat(result.get("rc").asInt()).isZero();
        return result.get("ret");
    }

    private static List<String> ids(JsonNode alarms) {
        List<String> ids = new ArrayList<>();
        // Keeps the response order, which the containsExactly checks rely on.
        alarms.forEach(alarm -> ids.add(alarm.get("id").asText()));
        return ids;
    }
}
