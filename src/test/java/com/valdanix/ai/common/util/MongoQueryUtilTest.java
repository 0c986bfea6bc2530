/*
 * Unit checks for MongoQueryUtil: getQuery turns a QueryCondition's filters and sorts into a Mongo
 * Query, and withPage applies skip and limit. The first test reads the resulting query document
 * key by key, and the second checks the paging arithmetic and each rejection.
 */
package com.valdanix.ai.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.SortInfo;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;

class MongoQueryUtilTest {

    @Test
    void getQueryBuildsFiltersSortAndDeletedFlag() {
        QueryCondition qc = new QueryCondition();
        qc.getFilterPropertyMap().addAll(Arrays.asList(
                new Condition("tenantId", "EQ", "t1"),
                new Condition("alarmStatus", "NE", 1),
                new Condition("createTime", "GTE", 10L),
                new Condition("createTime", "LTE", 20L),
                new Condition("channelId", "IN", Arrays.asList("c1", "c2")),
                new Condition("remarks", "NULL", null),
                new Condition("channelName", "LIKE", "a.b")));
        // The lower-case direction desc becomes -1 in the sort document.
        qc.getSortValueMap().add(new SortInfo("createTime", "desc"));

        Query query = MongoQueryUtil.getQuery(qc);
        Document doc = query.getQueryObject();

        assertThat(doc.get("tenantId")).isEqualTo("t1");
        assertThat(doc.get("alarmStatus")).isEqualTo(new Document("$ne", 1));
        // Two conditions on createTime merge into one document that holds both $gte and $lte; the
        // second does not replace the first.
        assertThat(doc.get("createTime")).isEqualTo(new Document("$gte", 10L).append("$lte", 20L));
        assertThat(doc.get("channelId")).isEqualTo(new Document("$in", Arrays.asList("c1", "c2")));
        // NULL becomes $exists false, so it matches documents that lack the field.
        assertThat(doc.get("remarks")).isEqualTo(new Document("$exists", false));
        // LIKE becomes a Pattern that takes the value literally and allows it inside a longer
        // string: xa.by matches, while xaXby does not, so the dot is not a wildcard.
        Pattern like = (Pattern) doc.get("channelName");
        assertThat(like.matcher("xa.by").matches()).isTrue();
        assertThat(like.matcher("xaXby").matches()).isFalse();
        // isDeleted false is added even though no condition asked for it.
        assertThat(doc.get("isDeleted")).isEqualTo(false);
        assertThat(query.getSortObject()).isEqualTo(new Document("createTime", -1));
    }

    @Test
    void withPageSkipsWholePagesAndRejectsBadPaging() {
        // Pages count from zero, so page 2 of size 50 skips 2 × 50 = 100 documents and limits the
        // result to 50.
        Query query = MongoQueryUtil.withPage(new Query(), 2, 50);
        assertThat(query.getSkip()).isEqualTo(100);
        assertThat(query.getLimit()).isEqualTo(50);

        // Each bad input has its own exception and exact message: a null page throws
        // NullPointerException, while a negative page, or a size of 1001 (one over the 1000
        // limit), throws IllegalStateException.
        assertThatThrownBy(() -> MongoQueryUtil.withPage(new Query(), null, 10))
                .isInstanceOf(NullPointerException.class).hasMessage("分页查询时，页码不可为空");
        assertThatThrownBy(() -> MongoQueryUtil.withPage(new Query(), -1, 10))
                .isInstanceOf(IllegalStateException.class).hasMessage("分页查询时，开始页码须从 0 计数");
        assertThatThrownBy(() -> MongoQueryUtil.withPage(new Query(), 0, 1001))
                .isInstanceOf(IllegalStateException.class).hasMessage("分页查询时，每页容量最多 1000");
    }
}
