/*
 * Maps each model type to an integer code and a display label, and turns the constants into
 * lookups: a label by code, code-label pairs, or the set of codes. Each static method walks
 * values() in declaration order, so the LinkedHashSet results keep that order.
 */
package com.valdanix.ai.commons.constants;

import com.valdanix.ai.commons.dto.KeyValDto;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 模型类型的枚举
 *
 */
public enum ModelTypeEnum {
    /**
     * 类型
     */
    OBJECT_DETECTION("目标检测", 1),
    PATTERN_RECOGNITION("图像识别", 2),
    FACE_RECOGNITION("人脸识别", 3);

    private int code;
    private String val;

    public int getCode() {
        return code;
    }

    /**
     * The label comes first and the code second, the reverse of how KeyValDto pairs are built
     * below.
     */
    ModelTypeEnum(String val, int code) {
        this.val = val;
        this.code = code;
    }

    /**
     * Returns the label of the first constant with a matching code, or null when none matches; for
     * example, 2 gives the pattern recognition label and 7 gives null.
     */
    public static String getName(int code) {
        for (ModelTypeEnum m : ModelTypeEnum.values()) {
            if(m.code == code) return m.val;
        }
        return null;
    }

    public static Set<KeyValDto> getSet() {
        Set<KeyValDto> set = new LinkedHashSet<>();
        for (ModelTypeEnum m : ModelTypeEnum.values()) {
            set.add(new KeyValDto(m.code, m.val));
        }
        return set;
    }

    public static Set<Integer> getTypeCodeSet() {
        Set<Integer> set = new LinkedHashSet<>();
        for (ModelTypeEnum m : ModelTypeEnum.values()) {
            set.add(m.code);
        }
        return set;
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
