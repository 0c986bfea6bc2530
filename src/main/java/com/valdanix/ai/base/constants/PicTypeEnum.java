/*
 * Enumerates picture categories by integer code and label, with static helpers that map a code to
 * its label and build filtered, ordered code sets for selection lists and feedback.
 */
package com.valdanix.ai.base.constants;

import com.valdanix.ai.commons.dto.KeyValDto;

import java.util.LinkedHashSet;
import java.util.Set;

public enum PicTypeEnum {

    /**
     * 误报
     */
    REPORT_INCORRECTLY("误报",1),
    /**
     * 准确识别
     */
    REPORT_CORRECTLY("准确识别",2),

    /**
     * 置信率低
     */
    LOW_CONFIDENCE("置信率低",3),

    /**
     * 抓拍
     */
    SNAPSHOT("抓拍",4),


    /**
     * 差异化图片保存
     */
    SAVE("差异化图片保存",5);


    private int code;

    private String val;


    public int getCode() {
        return code;
    }

    /**
     * Skips SNAPSHOT, so the result holds codes 1, 2, 3 and 5 in declaration order.
     */
    public static Set<KeyValDto> getSet(){
        Set<KeyValDto> set = new LinkedHashSet<>();
        for (PicTypeEnum c : PicTypeEnum.values()) {
            if (!c.equals(PicTypeEnum.SNAPSHOT)) {
                set.add(new KeyValDto(c.code,c.val));
            }
        }
        return set;
    }

    /**
     * Holds only the two feedback outcomes, giving the ordered set {1, 2}.
     */
    public static Set<Integer> getFeedBackCodeSet(){
        Set<Integer> set = new LinkedHashSet<>();
        set.add(REPORT_INCORRECTLY.code);
        set.add(REPORT_CORRECTLY.code);
        return set;
    }

    PicTypeEnum( String val, int code) {
        this.val = val;
        this.code = code;
    }

    /**
     * Returns null when no constant carries the code; SNAPSHOT's code 4 still resolves here even
     * though getSet leaves it out.
     */
    public static String getName(int code){
        for (PicTypeEnum c : PicTypeEnum.values()) {
            if (c.code == code){
                return c.val;
            }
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
