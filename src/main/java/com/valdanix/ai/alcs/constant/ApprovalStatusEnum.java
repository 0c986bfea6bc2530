/*
 * Approval states with the integer code stored on alarm records and a display name; getSet returns
 * the constants as key/value pairs, with the code as key and the name as value.
 */
package com.valdanix.ai.alcs.constant;

import com.valdanix.ai.commons.dto.KeyValDto;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 核准状态枚举
 * (NOT_APPROVED)-未核准 (APPROVED)-已核准; 报警记录未设置状态时视为未核准
 */
public enum ApprovalStatusEnum {
    NOT_APPROVED("未核准", 0),
    APPROVED("已核准", 1);

    /**
     * 编码
     */
    private int code;
    /**
     * 状态名称
     */
    private String val;

    public int getCode() {
        return code;
    }

    /**
     * 获取状态的集合
     */
    public static Set<KeyValDto> getSet() {
        Set<KeyValDto> set = new LinkedHashSet<>();
        for (ApprovalStatusEnum status : ApprovalStatusEnum.values()) {
            set.add(new KeyValDto(status.code, status.val));
        }
        return set;
    }

    /**
     * Takes the name before the code, the reverse of the key/value order that getSet builds.
     */
    ApprovalStatusEnum(String val, int code) {
        this.val = val;
        this.code = code;
    }

    public String getVal() {
        return val;
    }
}
