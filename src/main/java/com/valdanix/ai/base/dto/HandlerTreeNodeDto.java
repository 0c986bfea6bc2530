/*
 * Tree node holding a string payload, a parent string and a list of child nodes; trees are built
 * by adding children and read back by index.
 */
package com.valdanix.ai.base.dto;

import com.google.common.collect.Lists;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import lombok.Data;

import java.util.List;

@Data
public class HandlerTreeNodeDto {
    private String parent;
    private String data;
    private List<HandlerTreeNodeDto> childList = Lists.newArrayList();

    public HandlerTreeNodeDto(){}

    public HandlerTreeNodeDto(String parent, String data, VedioConfigDto parameter) {
        this.parent = parent;
        this.data = data;
    }

    public HandlerTreeNodeDto(String parent, String data) {
        this.parent = parent;
        this.data = data;
    }

    /**
     * A node counts as empty only when it has no children and a null data; parent is not checked.
     */
    public boolean isEmpty() {
        if (childList.isEmpty() && data == null) {
            return true;
        }
        return false;
    }

    public void addNode(HandlerTreeNodeDto handlerTreeNodeDto) {
        childList.add(handlerTreeNodeDto);
    }

    /**
     * Throws IndexOutOfBoundsException when i is outside 0 to size minus one.
     */
    public HandlerTreeNodeDto getChild(int i) {
        return childList.get(i);
    }
}
