/*
 * Builds a tree of component nodes. Each node holds a parent string and a data string, and owns a
 * list of children. addNode appends to that list and getChild reads it by index.
 */
package com.valdanix.ai.commons.dto;

import com.google.common.collect.Lists;
import lombok.Data;

import java.util.List;

/**
 * 组件的树形结构
 */
@Data
public class HandlerTreeNodeDto {
    private String parent;
    private String data;
    private List<HandlerTreeNodeDto> childList = Lists.newArrayList();

    public HandlerTreeNodeDto() {
    }

    public HandlerTreeNodeDto(String parent, String data, VedioConfigDto vedioConfigDto) {
        this.parent = parent;
        this.data = data;
    }

    public HandlerTreeNodeDto(String parent, String data) {
        this.parent = parent;
        this.data = data;
    }

    /**
     * A node counts as empty only when it has no children and its data is null. The parent value
     * is not checked.
     */
    public boolean isEmpty() {
        if (childList.isEmpty() && data == null) {
            return true;
        }
        return false;
    }

    public void addNode(HandlerTreeNodeDto node) {
        childList.add(node);
    }

    /**
     * Throws IndexOutOfBoundsException unless i is from 0 to the child count minus one.
     */
    public HandlerTreeNodeDto getChild(int i) {
        return childList.get(i);
    }
}
