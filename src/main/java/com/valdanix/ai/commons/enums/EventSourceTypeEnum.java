/*
 * Tells whether an event came from manual identification or AI recognition.
 */
package com.valdanix.ai.commons.enums;

public enum EventSourceTypeEnum {
    artificial("人工识别"),
    ai("AI识别");
    private String text;

    EventSourceTypeEnum(String text){
        this.text = text;
    }

}
