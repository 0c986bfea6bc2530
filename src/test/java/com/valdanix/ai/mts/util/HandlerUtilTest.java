/*
 * Checks that HandlerUtil.getRoot builds a tree from a flat list of HandlerDto nodes linked by
 * parentId, whatever their order in the list. The root is the node whose parent is "-1" or empty.
 */
package com.valdanix.ai.mts.util;

import com.valdanix.ai.commons.dto.HandlerDto;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class HandlerUtilTest {

    private static HandlerDto node(String id, String parentId) {
        HandlerDto dto = new HandlerDto();
        dto.setId(id);
        dto.setParentId(parentId);
        return dto;
    }

    @Test
    void rootHasBlankOrMinusOneParentAndChildrenAreNested() {
        // Children are listed before their parents, and siblings keep their list order (c1 before
        // c3).
        HandlerDto root = HandlerUtil.getRoot("t", Arrays.asList(node("c2", "c1"), node("c1", "r"), node("r", "-1"), node("c3", "r")));
        assertThat(root.getId()).isEqualTo("r");
        assertThat(root.getChildList()).extracting(HandlerDto::getId).containsExactly("c1", "c3");
        assertThat(root.getChildList().get(0).getChildList()).extracting(HandlerDto::getId).containsExactly("c2");
        // A leaf gets an empty child list, not null.
        assertThat(root.getChildList().get(1).getChildList()).isEmpty();

        assertThat(HandlerUtil.getRoot("t", Arrays.asList(node("c", "r"), node("r", "")))).extracting(HandlerDto::getId).isEqualTo("r");
        // When no node has a root-style parent, the result is null.
        assertThat(HandlerUtil.getRoot("t", Arrays.asList(node("c", "x")))).isNull();
    }
}
