/*
 * Runs counted and paged queries against a named table through JdbcTemplate. It builds a WHERE
 * fragment and its positional parameters from a QueryCondition's filter list. findPage adds an
 * isDeleted = false filter, counts the matching rows, then fetches the sorted, limited rows and
 * maps them onto the given class by property name. findCount runs only the count, with the
 * caller's filters.
 */
package com.valdanix.ai.base.dao.sql.impl;

import com.google.common.collect.Lists;
import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class JdbcRepository {

  
  protected final JdbcTemplate jdbcTemplate;
  
  @Autowired
  public JdbcRepository(JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

  /**
   * Both queries share one where string and paramList, so the placeholders line up in the same
   * order. The isDeleted condition is added to the caller's own filter list.
   */
  public <R> QueryResult<R> findPage(String tableName, QueryCondition queryCondition,Class<R> clazz) {

    if (queryCondition == null) {
      queryCondition = new QueryCondition();
    }
    
    // 默认过滤掉被删除的项
    if (queryCondition.getFilterPropertyMap() == null) {
      queryCondition.setFilterPropertyMap(Lists.newArrayList());
    }

    queryCondition.getFilterPropertyMap()
        .add(new Condition("isDeleted", "EQ", false));

    List<Object> paramList = Lists.newArrayList();
    StringBuilder where = new StringBuilder();
    if (CollectionUtils.isNotEmpty(queryCondition.getFilterPropertyMap())) {
      QueryCondition.setCondition(queryCondition.getFilterPropertyMap(), where, paramList);
    }
    
    // 表的别名t 
    String countSql = "SELECT COUNT(1) FROM " +tableName+" t WHERE 1 = 1 " + where.toString();
    // The count has no ORDER BY or LIMIT, so it is the total of all matching rows, not just this
    // page.
    Integer  count = jdbcTemplate.queryForObject(countSql, paramList.toArray(), Integer.class);

    StringBuilder sql = new StringBuilder();
    sql.append(" SELECT t.* FROM " +tableName+" t WHERE 1 = 1 ");
    sql.append(where);

    if (CollectionUtils.isNotEmpty(queryCondition.getSortValueMap())) {
      sql.append(" ORDER BY ").append(QueryCondition.getOrderByString("", queryCondition.getSortValueMap()));
    }

    if (queryCondition.getPageIndex() != null && queryCondition.getPageSize() != null) {
      // pageIndex is zero-based: pageIndex 2 and pageSize 10 give LIMIT 20, 10, which returns rows
      // 21 to 30.
      sql.append(" LIMIT " + (queryCondition.getPageIndex() * queryCondition.getPageSize()) + ", "
          + queryCondition.getPageSize());
    }

	List<R> dtoList = jdbcTemplate.query(sql.toString(), paramList.toArray(),
			BeanPropertyRowMapper.newInstance(clazz));
    
	return new QueryResult<>(dtoList, count);

  }


  /**
   * Unlike findPage, this adds no isDeleted filter, so deleted rows are counted unless the caller
   * filters them out.
   */
  public Integer findCount(String tableName, QueryCondition criteria) {
    List<Object> paramList = Lists.newArrayList();
    StringBuilder where = new StringBuilder();
    if (CollectionUtils.isNotEmpty(criteria.getFilterPropertyMap())) {
      QueryCondition.setCondition(criteria.getFilterPropertyMap(), where, paramList);
    }

    // 表的别名t 
    String countSql = "SELECT COUNT(1) FROM " +tableName+" t WHERE 1 = 1 " + where.toString();
	return jdbcTemplate.queryForObject(countSql, paramList.toArray(), Integer.class);
  }
}
