/*
 * Caches, per tenant, the alarm types found on non-deleted records, each a label id with a name.
 * load runs one aggregation grouped by tenant and label, used for a single tenant on a cache miss
 * and for all tenants in syncTenantSign. A sync swaps in a fresh map through the volatile field,
 * so readers see either the old map or the new one.
 */
package com.valdanix.ai.alcs.service.impl;

import com.valdanix.ai.alcs.service.IAlarmSignService;
import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.ai.base.utils.CheckParamUtil;
import com.valdanix.ai.commons.dto.KeyValDto;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Service;

@Service
public class AlarmSignServiceImpl implements IAlarmSignService {

    private static final Logger log = LoggerFactory.getLogger(AlarmSignServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * 租户id -> 报警类型; 同步时整体替换
     */
    private volatile Map<String, Set<KeyValDto>> tenantSigns = new ConcurrentHashMap<>();

    /**
     * A tenant with no alarm types gets an empty set that is also cached, so it stays empty until
     * the next sync even if alarms arrive.
     */
    @Override
    public Set<KeyValDto> getAlarmTypes(String tenantId) {
        CheckParamUtil.isNotBlank("租户id", tenantId);
        // 尚未同步的租户当场统计
        return tenantSigns.computeIfAbsent(tenantId,
                id -> load(Criteria.where("tenantId").is(id)).getOrDefault(id, new LinkedHashSet<>()));
    }

    @Override
    public void syncTenantSign() {
        Map<String, Set<KeyValDto>> signs = load(new Criteria());
        tenantSigns = new ConcurrentHashMap<>(signs);
        log.info("synced alarm types of {} tenants", signs.size());
    }

    /**
     * 按租户统计报警中出现的标签(resultSignId)及其名称(result)
     */
    private Map<String, Set<KeyValDto>> load(Criteria criteria) {
        // Excludes records without resultSignId. Grouping on two fields makes _id a sub-document,
        // and sorting by tenant and then label orders each tenant's set by label id.
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(criteria.and("isDeleted").is(false).and("resultSignId").ne(null)),
                Aggregation.group("tenantId", "resultSignId").first("result").as("name"),
                Aggregation.sort(Sort.Direction.ASC, "tenantId", "resultSignId"));
        Map<String, Set<KeyValDto>> signs = new ConcurrentHashMap<>();
        for (Document doc : mongoTemplate.aggregate(aggregation, Monitor.class, Document.class)) {
            Document id = doc.get("_id", Document.class);
            // Records without a tenantId form a group with a null tenant and are skipped, as
            // ConcurrentHashMap rejects null keys.
            if (id.getString("tenantId") == null) {
                continue;
            }
            signs.computeIfAbsent(id.getString("tenantId"), t -> new LinkedHashSet<>())
                    .add(new KeyValDto(id.getString("resultSignId"), doc.getString("name")));
        }
        return signs;
    }
}
