/*
 * Holds one query filter made of a field code, an operator and a value of any type. It is built
 * empty and filled through setters, or set in one step through the three-argument constructor.
 */
package com.valdanix.ai.commons.dto;

/**
 * 查询条件
 */
public class Condition {
    //字段名
    private String code;
    //操作
    private String operate;
    //值
    private Object value;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The value is joined by string concatenation, so a null value prints as null and any
        // other object prints through its own toString.
        return "Condition{" +
                "code='" + code + '\'' +
                ", operate='" + operate + '\'' +
                ", value=" + value +
                '}';
    }

    public Condition() {
    }

    public Condition(String code, String operate, Object value) {
        this.code = code;
        this.operate = operate;
        this.value = value;
    }

    /**
     * Operate pairs each operator key with the symbol it stands for and a Chinese description. The
     * operate field is a plain String, and no code here checks it against these keys.
     */
    enum Operate {
        IS("IS", "is", "是"),
        ISNOT("ISNOT", "is not", "不是"),
        EQ("EQ", "=", "等于"),
        NEQ("NEQ", "!=", "不等于"),
        IN("IN", "IN", "在某个范围"),
        NIN("NIN", "NOT IN", "不在某个范围"),
        GT("GT", ">", "大于"),
        LT("LT", "<", "小于"),
        GTE("GTE", ">=", "大于等于"),
        LTE("LTE", "<=", "小于等于"),
        LIKE("LIKE", "LIKE", "模糊匹配"),
        /**
         * The descriptions of LLIKE and RLIKE mark fuzzy matching at the start and at the end of
         * the value; in SQL both are LIKE, with the % placed on the value.
         */
        LLIKE("LLIKE", "LIKE", "模糊匹配开始"),
        RLIKE("RLIKE", "LIKE", "模糊匹配结束");


        Operate(String key, String value, String desc) {
            this.key = key;
            this.value = value;
            this.desc = desc;
        }

        /**
         * These fields are assigned only in the constructor but are not declared final.
         */
        String key;
        String value;
        String desc;


    }
}
