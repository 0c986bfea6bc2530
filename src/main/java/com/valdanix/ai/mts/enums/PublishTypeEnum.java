/*
 * Lists model publish types, each with a text code and a descriptive info label; only the code has
 * a getter.
 */
package com.valdanix.ai.mts.enums;

/**
 * @description:  模型发布的类型
 **/
public enum  PublishTypeEnum {
    /**
     * The name defaultType is used because default is a Java keyword, while its text stays
     * "default".
     */
    defaultType("default","默认"),
    artificial("artificial", "人工"),
    train("train","训练");

    private String text;

    private String info;

    PublishTypeEnum(String text,String info) {
        this.text = text;
        this.info = info;
    }

    /**
     * This constructor leaves info null; no constant uses it.
     */
    PublishTypeEnum(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
