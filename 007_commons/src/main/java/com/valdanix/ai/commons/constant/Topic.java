package com.valdanix.ai.commons.constant;

public class Topic {

    /**
     * 发布消息，检测图片
     */
    public static final String TOPIC_PUSH_PIC = "AI_PUSH_PIC";

    public final static String AI_HANDLER_RESULT = "AI_HANDLER_RESULT";

    /**
     * Prefix form takes a suffix appended to it; AI_ALARM below is used as it stands.
     */
    public final static String TOPIC_AI_ALARM_PREFIX= "AI_ALARM_";
    public final static String TOPIC_AI_ALARM= "AI_ALARM";

}
