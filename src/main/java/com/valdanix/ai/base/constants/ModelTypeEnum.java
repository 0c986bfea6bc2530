/*
 * Enumerates the three model categories, each pairing an integer code with a display label, and
 * offers static lookups from code to label plus ordered listings of codes or code-label pairs.
 */
package com.valdanix.ai.base.constants;

import com.valdanix.ai.commons.dto.KeyValDto;

import java.util.LinkedHashSet;
import java.util.Set;

public enum ModelTypeEnum {

    OBJECT_DETECTION("目标检测",1),
    PATTERN_RECOGNITION("图像识别",2),
    FACE_RECOGNITION("人脸识别",3);


    private int code;

    private String val;

    public int getCode() {
        return code;
    }

    ModelTypeEnum(String val, int code){
        this.val = val;
        this.code = code;
    }

    /**
     * Scans the constants in order and returns null for a code that matches none, such as 0 or 4.
     */
    public static String getName(int code){
        for (ModelTypeEnum m : ModelTypeEnum.values()) {
            if (m.code == code){
                return m.val;
            }
        }
        return null;
    }

    /**
     * LinkedHashSet keeps declaration order, so callers receive codes 1, 2, 3 in that sequence.
     */
    public static Set<KeyValDto> getSet(){
        Set<KeyValDto> set = new LinkedHashSet<>();
        for (ModelTypeEnum m : ModelTypeEnum.values()) {
            set.add(new KeyValDto(m.code,m.val));
        }
        return set;
    }

    public static Set<Integer> getTypeCodeSet(){
        Set<Integer> set = new LinkedHashSet<>();
        for (ModelTypeEnum m : ModelTypeEnum.values()) {
            set.add(m.code);
        }
        return set;
    }


    /**
     * Setters change the single shared constant, so later getName, getSet and getTypeCodeSet calls
     * see the new value.
     */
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
