/*
 * Serves alarm records stored as Monitor documents. List, page and id reads go through
 * MonitorRepository with QueryCondition filters, while partial updates, the picture query and the
 * report aggregation use MongoTemplate directly. Every returned record passes through toDto, which
 * fills an unset status with its initial code, and addStatus mirrors that default on the query
 * side. approve and endAlarm each write only their own fields through Update, so neither rewrites
 * the other's fields on the same record.
 */
package com.valdanix.ai.alcs.service.impl;

import com.google.common.collect.Lists;
import com.valdanix.ai.alcs.constant.AlarmStatusEnum;
import com.valdanix.ai.alcs.constant.ApprovalStatusEnum;
import com.valdanix.ai.alcs.dto.AlarmDetailDto;
import com.valdanix.ai.alcs.dto.AlarmPicDto;
import com.valdanix.ai.alcs.dto.AlarmQueryDto;
import com.valdanix.ai.alcs.dto.AlarmReportFilterDto;
import com.valdanix.ai.alcs.dto.AlarmReportResultDto;
import com.valdanix.ai.alcs.service.IAlarmRecordService;
import com.valdanix.ai.base.dao.mongo.impl.MonitorRepository;
import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.ai.base.model.mongo.Pic;
import com.valdanix.ai.base.service.IPicService;
import com.valdanix.ai.base.utils.CheckParamUtil;
import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.dto.ReportCommonDataDto;
import com.valdanix.ai.commons.dto.SortInfo;
import com.valdanix.ai.commons.exception.VortexException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * 报警记录服务; 报警为 base 保存的 Monitor, 图片为 Pic, 标注为 Tag.
 * 报警状态、核准状态为空时视为初始状态(报警中、未核准), 故按初始状态查询时用 NE 终态
 */
@Service
public class AlarmRecordServiceImpl implements IAlarmRecordService {

    /**
     * Used only by endAlarm, to log how many records it ended.
     */
    private static final Logger log = LoggerFactory.getLogger(AlarmRecordServiceImpl.class);

    /**
     * Backs the QueryCondition list and page reads and the id lookups.
     */
    @Autowired
    private MonitorRepository monitorRepository;

    @Autowired
    private IPicService picService;

    /**
     * Used for the targeted updates, the picture query with its OR branch, and the report
     * aggregation.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * 报警持续超过该时长(秒)后结束
     */
    @Value("${alarm.end.expire-seconds}")
    private long expireSeconds;

    /**
     * Keeps unended alarms (unset status included) created at or after startTime, optionally
     * narrowed by tenant and channel, newest first. Because of that order, putIfAbsent keeps each
     * channel's newest record. Example: channel A at 300 and 100 and channel B at 200 give [A@300,
     * B@200].
     */
    @Override
    public List<MonitorDto> getAlarmChannels(String tenantId, Long startTime, String channelId) {
        QueryCondition qc = new QueryCondition();
        addIfNotBlank(qc, "tenantId", tenantId);
        addIfNotBlank(qc, "channelId", channelId);
        qc.getFilterPropertyMap().add(new Condition("alarmStatus", "NE", AlarmStatusEnum.ENDED.getCode()));
        qc.getFilterPropertyMap().add(new Condition("createTime", "GTE", startTime));
        qc.getSortValueMap().add(SortInfo.builder().code("createTime").sort(SortInfo.DESC).build());
        // 每个通道保留最新的一条
        Map<String, MonitorDto> channels = new LinkedHashMap<>();
        for (Monitor monitor : monitorRepository.find(qc)) {
            channels.putIfAbsent(monitor.getChannelId(), toDto(monitor));
        }
        return Lists.newArrayList(channels.values());
    }

    /**
     * Reads page 0 of size 1 sorted newest first, so at most one record is fetched. There is no
     * status filter, so an ended alarm can be returned, and an empty page gives null.
     */
    @Override
    public MonitorDto findLastestAlarm(String channelId) {
        QueryCondition qc = new QueryCondition();
        qc.getFilterPropertyMap().add(new Condition("channelId", "EQ", channelId));
        qc.getSortValueMap().add(SortInfo.builder().code("createTime").sort(SortInfo.DESC).build());
        qc.setPageIndex(0);
        qc.setPageSize(1);
        Page<Monitor> page = monitorRepository.findPage(qc);
        return page.getContent().isEmpty() ? null : toDto(page.getContent().get(0));
    }

    /**
     * endTime is trimmed and then parsed: ' 5000 ' becomes 5000, while a null, empty or
     * non-numeric value makes Long.parseLong throw, which is turned into a business error. Both
     * bounds are inclusive, and tenantId is always added as an equality filter.
     */
    @Override
    public List<MonitorDto> findAlarmByCreateTime(String tenantId, Long startTime, String endTime) {
        long end;
        try {
            end = Long.parseLong(StringUtils.trim(endTime));
        } catch (NumberFormatException e) {
            throw new VortexException("结束时间非法");
        }
        QueryCondition qc = new QueryCondition();
        qc.getFilterPropertyMap().add(new Condition("tenantId", "EQ", tenantId));
        qc.getFilterPropertyMap().add(new Condition("createTime", "GTE", startTime));
        qc.getFilterPropertyMap().add(new Condition("createTime", "LTE", end));
        qc.getSortValueMap().add(SortInfo.builder().code("createTime").sort(SortInfo.DESC).build());
        return toDtos(monitorRepository.find(qc).getContent());
    }

    @Override
    public void approve(String alarmId, boolean isRepeat, boolean isWrong, String remarks) {
        // Existence is checked first, so an unknown id raises an error instead of an update that
        // matches nothing.
        if (monitorRepository.findOne(alarmId) == null) {
            throw new VortexException("记录不存在");
        }
        // 只改核准字段, 不覆盖同时结束报警的任务写入的状态
        long now = System.currentTimeMillis();
        // approveTime and updateTime share the single now read above; repeat, wrong and remarks
        // are overwritten with the given values, remarks even when null.
        Update update = new Update().set("approvalStatus", ApprovalStatusEnum.APPROVED.getCode())
                .set("repeat", isRepeat).set("wrong", isWrong).set("remarks", remarks)
                .set("approveTime", now).set("updateTime", now);
        mongoTemplate.updateFirst(Query.query(Criteria.where("id").is(alarmId)), update, Monitor.class);
    }

    /**
     * Adds text filters only when they are non-blank, statuses through addStatus and inclusive
     * createTime bounds, then sorts newest first and pages with the caller's index and size.
     * Example: alarmStatus 0 becomes alarmStatus NE 1, while approvalStatus 1 becomes
     * approvalStatus EQ 1.
     */
    @Override
    public QueryResult<MonitorDto> find(AlarmQueryDto dto) {
        QueryCondition qc = new QueryCondition();
        addIfNotBlank(qc, "tenantId", dto.getTenantId());
        addIfNotBlank(qc, "channelId", dto.getChannelId());
        addIfNotBlank(qc, "modelId", dto.getModelId());
        // The query's alarm type is the record's label id, the same key the report groups on.
        addIfNotBlank(qc, "resultSignId", dto.getAlarmType());
        if (dto.getAlarmStatus() != null) {
            addStatus(qc, "alarmStatus", dto.getAlarmStatus(), AlarmStatusEnum.ALARMING.getCode(), AlarmStatusEnum.ENDED.getCode());
        }
        if (dto.getApprovalStatus() != null) {
            addStatus(qc, "approvalStatus", dto.getApprovalStatus(), ApprovalStatusEnum.NOT_APPROVED.getCode(),
                    ApprovalStatusEnum.APPROVED.getCode());
        }
        if (dto.getStartTime() != null) {
            qc.getFilterPropertyMap().add(new Condition("createTime", "GTE", dto.getStartTime()));
        }
        if (dto.getEndTime() != null) {
            qc.getFilterPropertyMap().add(new Condition("createTime", "LTE", dto.getEndTime()));
        }
        qc.getSortValueMap().add(SortInfo.builder().code("createTime").sort(SortInfo.DESC).build());
        qc.setPageIndex(dto.getPageIndex());
        qc.setPageSize(dto.getPageSize());
        Page<Monitor> page = monitorRepository.findPage(qc);
        // getTotalElements counts every match across all pages, not only the rows in this page.
        return new QueryResult<>(toDtos(page.getContent()), page.getTotalElements());
    }

    @Override
    public MonitorDto findById(String id) {
        Monitor monitor = monitorRepository.findOne(id);
        return monitor == null ? null : toDto(monitor);
    }

    @Override
    public AlarmDetailDto findByIdWithPics(String id) {
        Monitor monitor = monitorRepository.findOne(id);
        if (monitor == null) {
            return null;
        }
        AlarmDetailDto detail = new AlarmDetailDto();
        // Starts from the defaulted DTO, so the detail carries the same filled-in statuses as the
        // list queries.
        BeanUtils.copyProperties(toDto(monitor), detail);
        // 报警保存时的图片与报警同通道同原图; 反馈生成的图片记有报警id
        Criteria criteria = new Criteria().orOperator(Criteria.where("monitorId").is(id),
                Criteria.where("channelId").is(monitor.getChannelId()).and("oriFileId").is(monitor.getOriFileId()));
        // Adding isDeleted to the criteria that holds the OR places it beside the OR, so it
        // applies to both branches.
        Query query = Query.query(criteria.and("isDeleted").is(false)).with(Sort.by(Sort.Direction.ASC, "createTime"));
        List<AlarmPicDto> pics = Lists.newArrayList();
        for (Pic pic : mongoTemplate.find(query, Pic.class)) {
            AlarmPicDto picDto = new AlarmPicDto();
            BeanUtils.copyProperties(pic, picDto);
            // One picture-service call per picture; the tags are set before the DTO joins the
            // list.
            picDto.setTags(picService.findTags(pic.getId()));
            pics.add(picDto);
        }
        detail.setPics(pics);
        return detail;
    }

    /**
     * Matches the tenant's non-deleted records created within the inclusive range, groups them by
     * resultSignId with the first record's result as the name, counts each group and sorts largest
     * first. Records without resultSignId share one group whose alarmType is null. total sums the
     * group counts: A=5 and B=2 give rows [A, B] and total 7.
     */
    @Override
    public ReportCommonDataDto<AlarmReportResultDto> getAlarmReport(AlarmReportFilterDto filter) {
        CheckParamUtil.isNotNull("参数", filter);
        CheckParamUtil.isNotBlank("租户id", filter.getTenantId());
        CheckParamUtil.isNotNull("开始时间", filter.getStartTime());
        CheckParamUtil.isNotNull("结束时间", filter.getEndTime());
        Aggregation aggregation = Aggregation.newAggregation(
                Aggregation.match(Criteria.where("tenantId").is(filter.getTenantId()).and("isDeleted").is(false)
                        .and("createTime").gte(filter.getStartTime()).lte(filter.getEndTime())),
                Aggregation.group("resultSignId").first("result").as("name").count().as("count"),
                Aggregation.sort(Sort.Direction.DESC, "count"));
        List<AlarmReportResultDto> rows = Lists.newArrayList();
        long total = 0;
        for (Document doc : mongoTemplate.aggregate(aggregation, Monitor.class, Document.class)) {
            AlarmReportResultDto row = new AlarmReportResultDto();
            row.setAlarmType(doc.getString("_id"));
            row.setAlarmTypeName(doc.getString("name"));
            // The count is read through Number, so it works whether the driver returns an Integer
            // or a Long.
            row.setCount(((Number) doc.get("count")).longValue());
            total += row.getCount();
            rows.add(row);
        }
        ReportCommonDataDto<AlarmReportResultDto> report = new ReportCommonDataDto<>();
        report.setData(rows);
        report.setTotal(total);
        return report;
    }

    @Override
    public void endAlarm() {
        long now = System.currentTimeMillis();
        // Targets non-deleted records not yet ENDED (unset included) whose createTime is more than
        // expireSeconds old. With expireSeconds 600 and now at 1,000,000 ms, records created
        // before 400,000 ms are ended.
        Query query = Query.query(Criteria.where("isDeleted").is(false)
                .and("alarmStatus").ne(AlarmStatusEnum.ENDED.getCode())
                .and("createTime").lt(now - expireSeconds * 1000));
        Update update = new Update().set("alarmStatus", AlarmStatusEnum.ENDED.getCode())
                .set("endTime", now).set("updateTime", now);
        // One updateMulti ends all matches at once; getModifiedCount reports how many documents
        // changed.
        long count = mongoTemplate.updateMulti(query, update, Monitor.class).getModifiedCount();
        log.info("ended {} alarms", count);
    }

    /**
     * Null, empty and whitespace-only values add no condition; other values are matched as given,
     * without trimming.
     */
    private void addIfNotBlank(QueryCondition qc, String code, String value) {
        if (StringUtils.isNotBlank(value)) {
            qc.getFilterPropertyMap().add(new Condition(code, "EQ", value));
        }
    }

    /**
     * 初始状态可能未设置, 用 NE 终态查询
     */
    private void addStatus(QueryCondition qc, String code, int status, int initialStatus, int finalStatus) {
        // Example with alarm codes: 0 (initial) adds alarmStatus NE 1, matching 0 and unset
        // records; 1 adds EQ 1; any other value is also matched exactly.
        if (status == initialStatus) {
            qc.getFilterPropertyMap().add(new Condition(code, "NE", finalStatus));
        } else {
            qc.getFilterPropertyMap().add(new Condition(code, "EQ", status));
        }
    }

    private List<MonitorDto> toDtos(List<Monitor> monitors) {
        List<MonitorDto> list = Lists.newArrayList();
        for (Monitor monitor : monitors) {
            list.add(toDto(monitor));
        }
        return list;
    }

    /**
     * 未设置的报警状态、核准状态按初始状态返回
     */
    private MonitorDto toDto(Monitor monitor) {
        // Copies properties by matching names; the defaults below change only the DTO, never the
        // stored record.
        MonitorDto dto = new MonitorDto();
        BeanUtils.copyProperties(monitor, dto);
        if (dto.getAlarmStatus() == null) {
            dto.setAlarmStatus(AlarmStatusEnum.ALARMING.getCode());
        }
        if (dto.getApprovalStatus() == null) {
            dto.setApprovalStatus(ApprovalStatusEnum.NOT_APPROVED.getCode());
        }
        return dto;
    }
}
