/*
 * Shared constants: Redis key names and prefixes, short result field names, a connection retry
 * limit, small numeric values and area type strings.
 */
package com.valdanix.ai.commons.constant;

/**
 * 常量类
 */
public class CommonConstants {

    /**
     * 取视频配置信息的redis key
     */
    public static final String REDIS_VEDIO_CONFIG_KEY = "ai:vedio:config";


    public static final String DATA = "data";

    //redis中MTS服务器的表前缀
    // redis:MTS服务的前缀,前面加上id
    public static final String REDIS_SERVER_PREFIX = "ai:mts:server:";
    //redis中机器的通道状态存储的表前缀
    /**
     * Ends with a colon like the server prefix, so appending an id gives the full per-channel key.
     */
    public static final String REDIS_CHANNEL_PREFIX = "ai:mts:channel:";
    //redis中机器的通道告警的表前缀, 此处存的是事件信息，key为: ai:mts:alarm:channel:加设备id
    // redis:MTS渠道报警前缀
    public static final String REDIS_CHANNEL_ALARM_PREFIX = "ai:mts:alarm:channel:";
    /**
     * Prefix for per-channel process keys; the channel or device id is appended to it.
     */
    public static final String REDIS_CHANNEL_PROCESS_PREFIX = "ai:mts:process:channel:";
    //redis中机器的服务告警的表前缀
    // redis:MTS服务报警
    public static final String REDIS_SERVER_ALARM = "ai:mts:alarm:server";
    //redis中图检索各区域通道列表
    /**
     * The trailing colon lets an appended id complete the key.
     */
    public static final String REDIS_PIC_VERSION_PREFIX = "ai:mts:pic:version:";
    //redis中图检告警的表前缀, 此处存的是图检事件信息，key为: ai:event:pic:channel:加设备id
    public static final String REDIS_CHANNEL_PIC_DETECTION = "ai:event:pic:channel:";

    /**
     * RTSP连接次数
     * 只尝试5次连接
     */
    public static final int RTSP_TRY_TIME = 5;

    /**
     * Keys of a result map: code, error text, return value and result body.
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
    public static final Integer TWO = 2;

    //1%
    /**
     * 百分之一
     */
    public static final Double ONEPERCENT = 0.01d;

    /**
     * Upper limit shared as a plain count of five.
     * 5
     */
    public static final Integer MAX_NUM = 5;

    /**
     * Area type values: a marked region, the whole frame, or all types.
     * Area type values are lowercase, and String equality is case sensitive, so they must be
     * matched exactly.
     */
    public static final String AREA_TYPE_AREA = "area";
    public static final String AREA_TYPE_WHOLE = "whole";
    public static final String AREA_TYPE_ALL = "all";

    /**
     * Topic names are built by appending a suffix to this prefix.
     */
    public static final String KAFKA_EVENT_TOPIC_PREFIX = "AI_EVENT_";
}
