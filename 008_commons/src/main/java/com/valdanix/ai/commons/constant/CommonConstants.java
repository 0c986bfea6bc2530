/*
 * Shared constants: Redis key names and prefixes, short result field names, a connection retry
 * limit, small numeric values and area type strings.
 */
package com.valdanix.ai.commons.constant;

/**
 * 常量类
 */
public class CommonConstants {
	public static final String REDIS_VEDIO_CONFIG_KEY = "ai:vedio:config";

	public static final String DATA = "data";

	// redis:MTS服务的前缀,前面加上id
	public static final String REDIS_SERVER_PREFIX = "ai:mts:server:";
	/**
	 * Ends with a colon like the server prefix, so appending an id gives the full per-channel key.
	 */
	public static final String REDIS_CHANNEL_PREFIX = "ai:mts:channel:";
	// redis:MTS渠道报警前缀
	public static final String REDIS_CHANNEL_ALARM_PREFIX = "ai:mts:alarm:channel:";
	// redis:MTS服务报警
	public static final String REDIS_SERVER_ALARM = "ai:mts:alarm:server";

	/**
	 * The trailing colon lets an appended id complete the key.
	 */
	public static final String REDIS_PIC_VERSION_PREFIX = "ai:mts:pic:version:";

	//只尝试5次连接
	public static final int RTSP_TRY_TIME = 5;

	/**
	 * Short field names kept in one place so every writer and reader of a result uses the same
	 * keys.
	 */
	public static final String RESULT_CODE = "rc";

	public static final String ERR = "err";
	
	public static final String RET = "ret";

	public static final String RESULT = "result";
	/**
	 * 数字常量
	 */
	public static final Integer TWO=2;
	/**
	 * 百分之一
	 */
	public static final Double ONEPERCENT=0.01;
	/**
	 * 5
	 */
	public static final Integer MAX_NUM=5;


	/**
	 * Area type values are lowercase, and String equality is case sensitive, so they must be
	 * matched exactly.
	 */
	public static final String AREA_TYPE_AREA = "area";

	public static final String AREA_TYPE_WHOLE = "whole";

	public static final String AREA_TYPE_ALL = "all";
}
