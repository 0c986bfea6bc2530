/*
 * Lists picture types with integer codes and labels, and offers lookups over them: a label by
 * code, code-label pairs without the snapshot type, and the codes used for feedback. Results are
 * LinkedHashSets filled in declaration order.
 */
package com.valdanix.ai.commons.constants;

import com.valdanix.ai.commons.dto.KeyValDto;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 图片类型枚举
 * (REPORT_INCORRECTLY)-误报 (REPORT_CORRECTLY)-准确识别 (LOW_CONFIDENCE)-置信率低 (SNAPSHOT)-抓拍 (SAVE)-差异化图片保存
 *
 */
public enum PicTypeEnum {
    REPORT_INCORRECTLY("误报", 1),
    REPORT_CORRECTLY("准确识别", 2),
    LOW_CONFIDENCE("置信率低", 3),
    SNAPSHOT("抓拍", 4),
    SAVE("差异化图片保存", 5);

    /**
     * 编码
     */
    private int code;
    /**
     * 类型名称
     */
    private String val;

    public int getCode() {
        return code;
    }

    /**
     * 获取类型的集合(不包含抓拍)
     */
    public static Set<KeyValDto> getSet() {
        Set<KeyValDto> set = new LinkedHashSet<>();
        for (PicTypeEnum c : PicTypeEnum.values()) {
            // Skips SNAPSHOT, so the result holds the other four pairs, with codes 1, 2, 3 and 5.
            if (!c.equals(SNAPSHOT)) {
                set.add(new KeyValDto(c.code, c.val));
            }
        }
        return set;
    }

    /**
     * 获取反馈管理状态的类型Code
     */
    public static Set<Integer> getFeedBackCodeSet() {
        // Holds only the codes of the two report types, 1 and 2, in that order.
        Set<Integer> set = new LinkedHashSet<>();
        set.add(REPORT_INCORRECTLY.code);
        set.add(REPORT_CORRECTLY.code);
        return set;
    }


    PicTypeEnum(String val, int code) {
        this.val = val;
        this.code = code;
    }

    /**
     * Returns null for a code that no constant carries, such as 0 or 6.
     */
    public static String getName(int code) {
        for (PicTypeEnum c : PicTypeEnum.values()) {
            if (c.code == code) return c.val;
        }
        return null;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
