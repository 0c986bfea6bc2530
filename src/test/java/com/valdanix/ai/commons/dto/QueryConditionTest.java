/*
 * Unit checks for QueryCondition's SQL helpers. setCondition appends one AND clause per condition
 * to a StringBuilder and the matching bind values to a list, and getOrderByString joins sort
 * entries into an ORDER BY list. The builder and the list are passed in and extended in place, so
 * callers can append to a WHERE they already started. Field names and sort directions are checked
 * before they are written, and bad ones throw IllegalArgumentException.
 */
package com.valdanix.ai.commons.dto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class QueryConditionTest {

    @Test
    void setConditionWritesOperatorsAndParameters() {
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // The first argument is a table alias, written before each field as t.field.
        QueryCondition.setCondition("t", Arrays.asList(
                new Condition("tenantId", "EQ", "t1"),
                new Condition("id", "NEQ", "x"),
                new Condition("startTime", "GTE", 10L),
                new Condition("status", "IN", Arrays.asList("a", "b")),
                new Condition("name", "LIKE", "cam"),
                new Condition("code", "LLIKE", "C"),
                new Condition("path", "RLIKE", ".mp4")), sql, params);

        // IN writes one ? per list element, here two, and adds each element as a separate
        // parameter.
        assertThat(sql.toString()).isEqualTo(
                " AND t.tenantId =  ? "
                        + " AND t.id !=  ? "
                        + " AND t.startTime >=  ? "
                        + " AND t.status IN  ( ?, ? ) "
                        + " AND t.name LIKE  ? "
                        + " AND t.code LIKE  ? "
                        + " AND t.path LIKE  ? ");
        // The LIKE kinds produce the same SQL and differ only in the parameter: LIKE wraps the
        // value in % (%cam%), LLIKE appends % (C%), and RLIKE prepends it (%.mp4).
        assertThat(params).containsExactly("t1", "x", 10L, "a", "b", "%cam%", "C%", "%.mp4");
    }

    @Test
    void setConditionSkipsEmptyListAndRejectsUnknownOperator() {
        StringBuilder sql = new StringBuilder(" WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        // The overload without an alias, given an empty list, leaves the existing WHERE text and
        // the parameters untouched.
        QueryCondition.setCondition(Collections.emptyList(), sql, params);
        assertThat(sql.toString()).isEqualTo(" WHERE 1 = 1");
        assertThat(params).isEmpty();

        // "NE" belongs to the Mongo vocabulary; the SQL side knows only "NEQ".
        assertThatThrownBy(() -> QueryCondition.setCondition(
                Collections.singletonList(new Condition("id", "NE", "x")), sql, params))
                .isInstanceOf(IllegalArgumentException.class);
        // the field name goes into the sql itself, so only a plain name is taken
        assertThatThrownBy(() -> QueryCondition.setCondition(
                Collections.singletonList(new Condition("tenant id", "EQ", "x")), sql, params))
                .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void orderByJoinsSortsWithOptionalAlias() {
        List<SortInfo> sorts = Arrays.asList(new SortInfo("startTime", "desc"), new SortInfo("endTime", "asc"));
        // A non-empty alias prefixes each field with the alias and a dot, while an empty alias
        // writes bare names; entries are joined by a comma and a space.
        assertThat(QueryCondition.getOrderByString("t", sorts)).isEqualTo("t.startTime desc, t.endTime asc");
        assertThat(QueryCondition.getOrderByString("", sorts)).isEqualTo("startTime desc, endTime asc");
        // Only a direction such as asc or desc is taken, so newest first is rejected, as is a
        // field name containing a space.
        assertThatThrownBy(() -> QueryCondition.getOrderByString("",
                Collections.singletonList(new SortInfo("startTime", "newest first"))))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> QueryCondition.getOrderByString("",
                Collections.singletonList(new SortInfo("start time", "desc"))))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
