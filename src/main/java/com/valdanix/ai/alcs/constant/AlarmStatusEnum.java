/*
 * Alarm states with the integer code stored on alarm records and a display name; getSet returns
 * the constants as key/value pairs, with the code as key and the name as value.
 */
package com.valdanix.ai.alcs.constant;

import com.valdanix.ai.commons.dto.KeyValDto;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 报警状态枚举
 * (ALARMING)-报警中 (ENDED)-已结束; 报警记录未设置状态时视为报警中
 */
public enum AlarmStatusEnum {
    ALARMING("报警中", 0),
    ENDED("已结束", 1);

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
        for (AlarmStatusEnum status : AlarmStatusEnum.values()) {
            // LinkedHashSet keeps declaration order, so ALARMING (0) comes before ENDED (1).
            set.add(new KeyValDto(status.code, status.val));
        }
        return set;
    }

    AlarmStatusEnum(String val, int code) {
        this.val = val;
        this.code = code;
    }

    public String getVal() {
        return val;
    }
}
