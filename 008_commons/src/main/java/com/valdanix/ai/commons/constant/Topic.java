/*
 * Message topic names for pushed pictures and alarms; the trailing underscore lets a suffix follow
 * the alarm prefix.
 */
package com.valdanix.ai.commons.constant;

public class Topic {

	/**
	 * 图片推送队列
	 */
	public static final String TOPIC_PUSH_PIC = "AI_PUSH_PIC";

	/**
	 * 报警主题前缀
	 */
	public static final String TOPIC_AI_ALARM_PREFIX = "AI_ALARM_";

    /**
     * 报警队列主题
     */
	public static final String TOPIC_AI_ALARM = "AI_ALARM";
}
