/*
 * Message topic names for pushed pictures and alarms; the trailing underscore lets a suffix follow
 * the alarm prefix.
 */
package com.valdanix.ai.commons.constant;

public class Topic {

    /**
     * 发布消息，检测图片
     * 图片推送队列
     */
    public static final String TOPIC_PUSH_PIC = "AI_PUSH_PIC";

    public final static String AI_HANDLER_RESULT = "AI_HANDLER_RESULT";

    /**
     * 报警主题前缀
     * Prefix form takes a suffix appended to it; AI_ALARM below is used as it stands.
     */
    public final static String TOPIC_AI_ALARM_PREFIX= "AI_ALARM_";
    /**
     * 报警队列主题
     */
    public final static String TOPIC_AI_ALARM= "AI_ALARM";

}
