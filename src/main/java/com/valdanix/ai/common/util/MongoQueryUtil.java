/*
 * Converts field conditions and sort entries into a Spring Data MongoDB Query and can add paging
 * to it. getQuery drives the path: getQueryByCondition groups the conditions by field name,
 * setCriteria puts one operator per condition onto that field's Criteria, and withSort then
 * appends sort orders to the same Query. Every query built from conditions also requires isDeleted
 * to be false. withPage checks its arguments through checkPageParam before it attaches a
 * PageRequest.
 */
package com.valdanix.ai.common.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.SortInfo;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * MongoDB 查询便捷工具类
 */
public class MongoQueryUtil {
    private static final Logger log = LoggerFactory.getLogger(MongoQueryUtil.class);
    /**
     * The page messages below are passed to the Guava checks in checkPageParam as exception text.
     */
    final static String ERR_GUID_NULL = "设备编码不可为空";
    final static String ERR_PAGE_INDEX_NULL = "分页查询时，页码不可为空";
    final static String ERR_PAGE_SIZE_NULL = "分页查询时，每页容量不可为空";
    final static String ERR_PAGE_INDEX = "分页查询时，开始页码须从 0 计数";
    final static String ERR_PAGE_SIZE_MIN = "分页查询时，每页容量须大于等于 1";
    final static String ERR_PAGE_SIZE_MAX = "分页查询时，每页容量最多 1000";
    final static String ERR_DATE_SPAN = "时间区间查询时，开始时间必须小于等于结束时间";

    public static Query getQuery(QueryCondition queryCondition) {
        Query query = getQueryByCondition(queryCondition.getFilterPropertyMap());
        // withSort mutates and returns the Query it is given, so the result carries both the
        // filters and the sort.
        return withSort(queryCondition.getSortValueMap(), query);
    }

    /**
     *将自定义的条件转换成query
     * @param conditionList 条件列表
     * @return query
     */
    public static Query getQueryByCondition(List<Condition> conditionList) {
        Query query = new Query();
        //封装条件
        Map<String, Criteria> criteriaMap = Maps.newHashMap();
        Criteria criteria = null;
        for (Condition condition : conditionList) {
            // Conditions with the same code share one Criteria, so GTE 10 and LTE 20 on age become
            // a single {age: {$gte: 10, $lte: 20}} entry. Query.addCriteria rejects a second
            // Criteria for a key already present, which is why conditions are grouped here instead
            // of being added one by one.
            if (!criteriaMap.containsKey(condition.getCode())) {
                criteria = Criteria.where(condition.getCode());
                criteriaMap.put(condition.getCode(), criteria);
            } else {
                criteria = criteriaMap.get(condition.getCode());
            }
            setCriteria(criteria, condition);
        }
        // HashMap iteration order is unspecified, so field order in the filter document need not
        // follow the input list; for an AND of fields this does not change which documents match.
        for (Map.Entry<String, Criteria> entry : criteriaMap.entrySet()) {
            query.addCriteria(entry.getValue());
        }
        // Added after the loop, so documents flagged as deleted are excluded even when
        // conditionList is empty.
        query.addCriteria(Criteria.where("isDeleted").is(false));
        return query;
    }


    /**
     * 根据自定义条件码设置查询条件
     *
     * @param criteria      查询条件载体
     * @param con           条件对象
     *
     * */
    private static void setCriteria(Criteria criteria, Condition con) {
        Pattern pattern = null;
        // A null operate code throws NullPointerException from the string switch; an unknown code
        // is only logged and leaves the criteria unchanged.
        switch (con.getOperate()) {
            case "EQ":
                criteria.is(con.getValue());
                break;
            case "NE":
                criteria.ne(con.getValue());
                break;
            case "LIKE":
                // Pattern.quote makes the value match literally: value a.b gives ^.*\Qa.b\E.*$,
                // which matches xa.by but not axb.
                pattern = Pattern.compile("^.*" + Pattern.quote(String.valueOf(con.getValue())) + ".*$");
                criteria.regex(pattern);
                break;
            case "NLIKE":
                pattern = Pattern.compile("^.*" + Pattern.quote(String.valueOf(con.getValue())) + ".*$");
                // not() negates the following regex, so documents whose field contains the value
                // are left out.
                criteria.not().regex(pattern);
                break;
            case "LLIKE":
                // Anchored only at the start: value abc matches abcd but not xabc; RLIKE below is
                // the mirror case.
                pattern = Pattern.compile("^" + Pattern.quote(String.valueOf(con.getValue())) + ".*$");
                criteria.regex(pattern);
                break;
            case "RLIKE":
                pattern = Pattern.compile("^.*" + Pattern.quote(String.valueOf(con.getValue())) + "$");
                criteria.regex(pattern);
                break;
            case "GT":
                criteria.gt(con.getValue());
                break;
            case "LT":
                criteria.lt(con.getValue());
                break;
            case "GTE":
                criteria.gte(con.getValue());
                break;
            case "LTE":
                criteria.lte(con.getValue());
                break;
            case "IN":
                // The value must be a List, or the cast throws ClassCastException; its elements
                // become the $in array.
                criteria.in(((List)con.getValue()).toArray());
                break;
            case "NIN":
                criteria.nin(((List)con.getValue()).toArray());
                break;
            case "NULL":
                // $exists false matches documents that lack the field, not documents that store it
                // as null; NNULL likewise matches a field present with a null value.
                criteria.exists(false);
                break;
            case "NNULL":
                criteria.exists(true);
                break;
            default:
                log.error("unsupported condition: {}", con);
                break;
        }
    }

    /**
     * 设置排序条件
     *
     * @param query         MongoDB 查询条件
     * @param sortInfoList  排序条件
     */
    public static Query withSort(List<SortInfo> sortInfoList, Query query) {
        if (sortInfoList == null) {
            return query;
        }
        for (SortInfo sortInfo : sortInfoList) {
            // Direction is matched case-insensitively; any other value, null included, skips the
            // entry. Each with(Sort) call adds to the existing sort, so earlier list entries take
            // priority.
            if ("asc".equalsIgnoreCase(sortInfo.getSort())) {
                query.with(Sort.by(Sort.Direction.ASC, sortInfo.getCode()));
            } else if ("desc".equalsIgnoreCase(sortInfo.getSort())) {
                query.with(Sort.by(Sort.Direction.DESC, sortInfo.getCode()));
            }
        }
        return query;
    }

    /**
     * 设置分页条件
     *
     * @param query 查询条件
     * @param pageIndex 分页页码
     * @param pageSize 分页容量
     */
    public static Query withPage(Query query, Integer pageIndex, Integer pageSize) {
        // Runs first so that null arguments fail with a clear message instead of a
        // NullPointerException on unboxing.
        checkPageParam(pageIndex, pageSize);
        // Pages count from zero: pageIndex 2 with pageSize 20 skips 40 documents and returns at
        // most 20.
        query.with(PageRequest.of(pageIndex.intValue(), pageSize.intValue()));
        return query;
    }

    /**
     * 分页查询前检查分页参数是否设置且有效
     *
     * @param pageIndex 分页页码
     * @param pageSize 分页容量
     */
    public static void checkPageParam(Integer pageIndex, Integer pageSize) {
        // checkNotNull throws NullPointerException and checkState throws IllegalStateException.
        // Accepted values are pageIndex of 0 or more and pageSize from 1 to 1000.
        Preconditions.checkNotNull(pageIndex, ERR_PAGE_INDEX_NULL);
        Preconditions.checkNotNull(pageSize, ERR_PAGE_SIZE_NULL);
        Preconditions.checkState(pageIndex >= 0, ERR_PAGE_INDEX);
        Preconditions.checkState(pageSize >= 1, ERR_PAGE_SIZE_MIN);
        Preconditions.checkState(pageSize <= 1000, ERR_PAGE_SIZE_MAX);
    }


}
