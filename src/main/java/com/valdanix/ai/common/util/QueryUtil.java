/*
 * Builds Spring Data MongoDB queries from field conditions, sort entries and page settings.
 * getQuery first lets getQueryByCondition merge all conditions on the same field into one
 * Criteria, with setCriteria mapping each operate code to a MongoDB operator, and then has
 * withSort append orders. A filter of isDeleted false is always added to queries built from
 * conditions. withPage validates through checkPageParam before it sets skip and limit.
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
 * query util
 */
public class QueryUtil {

  private static final Logger log = LoggerFactory.getLogger(QueryUtil.class);

  /**
   * Only the page messages are used, as exception text for the Guava checks in checkPageParam.
   */
  final static String ERR_GUID_NULL = "设备编码不可为空";
  final static String ERR_PAGE_INDEX_NULL = "分页查询时，页码不可为空";
  final static String ERR_PAGE_SIZE_NULL = "分页查询时，每页容量不可为空";
  final static String ERR_PAGE_INDEX = "分页查询时，开始页码须从 0 计数";
  final static String ERR_PAGE_SIZE_MIN = "分页查询时，每页容量须大于等于 1";
  final static String ERR_PAGE_SIZE_MAX = "分页查询时，每页容量最多 1000";
  final static String ERR_DATE_SPAN = "时间区间查询时，开始时间必须小于等于结束时间";

  /**
   * 构造 mongo query
   *
   * @param queryCondition {@link QueryCondition}
   * @return query
   */
  public static Query getQuery(QueryCondition queryCondition) {
    Query query = getQueryByCondition(queryCondition.getFilterPropertyMap());
    // Sorting is applied to the same Query instance that holds the filters.
    return withSort(queryCondition.getSortValueMap(), query);
  }

  /**
   * 将自定义的条件转换成 query
   *
   * @param conditionList 条件列表
   * @return query
   */
  public static Query getQueryByCondition(List<Condition> conditionList) {

    // 封装条件
    Query query = new Query();
    Map<String, Criteria> criteriaMap = Maps.newHashMap();
    Criteria criteria = null;
    for (Condition condition : conditionList) {
      // Grouping by code lets several operators share one field, for example GTE 10 and LTE 20 on
      // age giving {age: {$gte: 10, $lte: 20}}; adding two Criteria with the same key to a Query
      // would throw instead.
      if (!criteriaMap.containsKey(condition.getCode())) {
        criteria = Criteria.where(condition.getCode());
        criteriaMap.put(condition.getCode(), criteria);
      } else {
        criteria = criteriaMap.get(condition.getCode());
      }
      setCriteria(criteria, condition);
    }
    // The map has no defined order, so fields are added in arbitrary order; they are combined as
    // AND, so matching is unaffected.
    for (Map.Entry<String, Criteria> entry : criteriaMap.entrySet()) {
      query.addCriteria(entry.getValue());
    }

    // isDeleted = false
    query.addCriteria(Criteria.where("isDeleted").is(false));
    // The isDeleted filter is present even when conditionList is empty.
    return query;
  }

  /**
   * 设置查询条件
   *
   * @param criteria 查询条件载体
   * @param con      条件对象
   */
  private static void setCriteria(Criteria criteria, Condition con) {
    Pattern pattern = null;
    // A null operate code throws NullPointerException; an unknown code is logged and the field
    // gets no operator from this condition.
    switch (con.getOperate()) {
      case "EQ":
        criteria.is(con.getValue());
        break;
      case "NE":
        criteria.ne(con.getValue());
        break;
      case "LIKE":
        // The value is quoted, so regex characters match literally: value 1+1 matches x1+1y and
        // not 11.
        pattern = Pattern.compile("^.*" + Pattern.quote(String.valueOf(con.getValue())) + ".*$");
        criteria.regex(pattern);
        break;
      case "NLIKE":
        pattern = Pattern.compile("^.*" + Pattern.quote(String.valueOf(con.getValue())) + ".*$");
        // Documents whose field contains the value are excluded.
        criteria.not().regex(pattern);
        break;
      case "LLIKE":
        // Prefix match: value ab matches abc but not cab.
        pattern = Pattern.compile("^" + Pattern.quote(String.valueOf(con.getValue())) + ".*$");
        criteria.regex(pattern);
        break;
      case "RLIKE":
        // Suffix match: value ab matches cab but not abc.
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
        // A non-List value throws ClassCastException here.
        criteria.in(((List<?>) con.getValue()).toArray());
        break;
      case "NIN":
        criteria.nin(((List<?>) con.getValue()).toArray());
        break;
      case "NULL":
        // Matches only documents without the field; a stored null still counts as existing.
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
   * @param query        查询条件
   * @param sortInfoList 排序条件
   */
  public static Query withSort(List<SortInfo> sortInfoList, Query query) {
    if (sortInfoList == null) {
      return query;
    }
    for (SortInfo sortInfo : sortInfoList) {
      // Entries whose sort is neither asc nor desc, in any case, are ignored; orders accumulate,
      // so list order sets sort priority.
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
   * @param query     查询条件
   * @param pageIndex 分页页码
   * @param pageSize  分页容量
   */
  public static Query withPage(Query query, Integer pageIndex, Integer pageSize) {
    checkPageParam(pageIndex, pageSize);
    // Zero-based: pageIndex 3 with pageSize 50 skips 150 documents and returns at most 50.
    query.with(PageRequest.of(pageIndex, pageSize));
    return query;
  }

  /**
   * 分页查询前检查分页参数是否设置且有效
   *
   * @param pageIndex 分页页码
   * @param pageSize  分页容量
   */
  public static void checkPageParam(Integer pageIndex, Integer pageSize) {
    // Null arguments raise NullPointerException and out-of-range ones IllegalStateException; the
    // accepted ranges are pageIndex of 0 or more and pageSize from 1 to 1000.
    Preconditions.checkNotNull(pageIndex, ERR_PAGE_INDEX_NULL);
    Preconditions.checkNotNull(pageSize, ERR_PAGE_SIZE_NULL);
    Preconditions.checkState(pageIndex >= 0, ERR_PAGE_INDEX);
    Preconditions.checkState(pageSize >= 1, ERR_PAGE_SIZE_MIN);
    Preconditions.checkState(pageSize <= 1000, ERR_PAGE_SIZE_MAX);
  }


}
