/*
 * Pages Model entities through a Spring Data JPA specification built from a QueryCondition.
 * findPage wraps the filter list in a Specification whose toPredicate maps each Condition through
 * getPredicate and ANDs the results. It turns the sort list into a Sort via getSort and passes
 * both, with a PageRequest, to the injected repository. When paging is absent it requests a single
 * page of up to Integer.MAX_VALUE rows.
 */
package com.valdanix.ai.base.dao.sql.impl;

import com.google.common.collect.Lists;
import com.valdanix.ai.base.dao.sql.IModelResposity;
import com.valdanix.ai.base.model.sql.Model;
import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.SortInfo;

import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * 模型 Resposity
 *
 */
@Repository
public class ModelResposity {

	@Autowired
	private IModelResposity resposity;

	public Page<Model> findPage(QueryCondition queryCondition) {

		Specification<Model> spec = new Specification<Model>() {
			@Override
			public Predicate toPredicate(Root<Model> root, CriteriaQuery<?> query, CriteriaBuilder cb) {

				List<Predicate> predicatesList = Lists.newArrayList();
				// With no filter list the result is an empty conjunction, which matches every row.
				if (queryCondition.getFilterPropertyMap() == null) {
					return cb.and();
				}
				for (Condition c : queryCondition.getFilterPropertyMap()) {
					Predicate p = getPredicate(root, cb, c);
					// A Condition whose operate code matches no case in getPredicate comes back
					// null and is left out of the AND.
					if (p != null) {

						predicatesList.add(p);
					}
				}
				Predicate[] predicates = new Predicate[predicatesList.size()];
				return cb.and(predicatesList.toArray(predicates));
			}
		};

		Sort sort = getSort(queryCondition.getSortValueMap());

		// These defaults are written back into the caller's QueryCondition, so later reads of it
		// see page 0 and size Integer.MAX_VALUE.
		if (queryCondition.getPageIndex() == null || queryCondition.getPageSize() == null) {
			// 说明未分页
			queryCondition.setPageIndex(0);
			queryCondition.setPageSize(Integer.MAX_VALUE);

		}

		return resposity.findAll(spec,
				PageRequest.of(queryCondition.getPageIndex(), queryCondition.getPageSize(), sort));
	}

	/**
	 * 构造Predicate
	 */
	private Predicate getPredicate(Root<Model> root, CriteriaBuilder cb, Condition c) {
		Object predicate = null;
		// Each case builds a predicate on the entity attribute named by the condition's code, and
		// an unmatched code leaves predicate null. The comparison cases cast the value to
		// Comparable.
		switch (c.getOperate()) {
			case "EQ": {
				predicate = cb.equal(root.get(c.getCode()), c.getValue());
				break;
			}
			case "GT": {
				predicate = cb.greaterThan(root.get(c.getCode()), (Comparable) c.getValue());
				break;
			}
			case "GTE": {
				predicate = cb.greaterThanOrEqualTo(root.get(c.getCode()), (Comparable) c.getValue());
				break;
			}
			case "IN": {
				predicate = cb.in(root.get(c.getCode()));
				// IN expects the value to be an Object array, and each element becomes one allowed
				// value: {1, 2} gives code IN (1, 2).
				for (Object value : (Object[]) c.getValue()) {
					((CriteriaBuilder.In) predicate).value(value);
				}
			}
			break;
			case "LLIKE": {
				// The left-anchored form turns the value ab into the pattern ab%, which is a
				// prefix match.
				predicate = cb.like(root.get(c.getCode()), c.getValue() + "%");
				break;
			}
			case "LT": {
				predicate = cb.lessThan(root.get(c.getCode()), (Comparable) c.getValue());
				break;
			}
			case "LTE": {
				predicate = cb.lessThanOrEqualTo(root.get(c.getCode()), (Comparable) c.getValue());
				break;
			}
			case "LIKE": {
				// The value ab becomes %ab%, which matches ab anywhere in the column.
				predicate = cb.like(root.get(c.getCode()), "%" + c.getValue() + "%");
				break;
			}
			case "NE": {
				predicate = cb.notEqual(root.get(c.getCode()), c.getValue());
				break;
			}
			case "NIN": {

				predicate = cb.in(root.get(c.getCode()));
				for (Object value : (Object[]) c.getValue()) {
					((CriteriaBuilder.In) predicate).value(value);
				}
				// NIN builds the same IN predicate and then negates it.
				predicate = cb.not((Expression) predicate);
			}
			break;
			case "NLIKE": {

				predicate = cb.notLike(root.get(c.getCode()), "%" + c.getValue() + "%");
			}
			break;
			case "NNULL": {

				predicate = cb.isNotNull(root.get(c.getCode()));
				break;
			}
			case "NULL": {

				predicate = cb.isNull(root.get(c.getCode()));
				break;
			}
			case "RLIKE": {

				// The right-anchored form turns ab into %ab, which is a suffix match.
				predicate = cb.like(root.get(c.getCode()), "%" + c.getValue());
				break;
			}

		}

		return (Predicate) predicate;
	}

	private Sort getSort(List<SortInfo> sortValueMap) {

		if (CollectionUtils.isEmpty(sortValueMap)) {
			return Sort.unsorted();
		}

		List<Sort.Order> orderList = Lists.newArrayList();
		for (SortInfo sortInfo : sortValueMap) {

			// Directions are matched ignoring case, and any other value drops that entry. If every
			// entry is dropped, Sort.by gets an empty list and no ordering is applied.
			if ("asc".equalsIgnoreCase(sortInfo.getSort())) {
				orderList.add(new Sort.Order(Sort.Direction.ASC, sortInfo.getCode()));
			} else if ("desc".equalsIgnoreCase(sortInfo.getSort())) {
				orderList.add(new Sort.Order(Sort.Direction.DESC, sortInfo.getCode()));
			}
		}

		return Sort.by(orderList);

	}


}
