/*
 * Holds the key prefixes for Redis cache entries, grouped by colon-separated namespaces such as
 * ai:server or belt. Each prefix ends with a colon, so a caller appends an identifier to form a
 * full key.
 */
package com.valdanix.ai.commons.constants;

/**
 * Redis缓存key前缀
 *
 */
public interface RedisKey {

    /**
     * 视频流和内存规则绑定
     */
    String AI_SERVER_VIDEO_CONFIG = "ai:server:video:config:";

    /**
     * 视频与服务器绑定关系
     */
    String AI_SERVER_BIND_VIDEO = "ai:server:bind:video:";

    /**
     * AI视频监控缓存
     */
    String AI_SERVER_VIDEO_MONITOR = "ai:server:video:monitor:";

    /**
     * 视频流地址 绑定到 视频转流服务的地址
     */
    String AI_VIDEO_BIND_SERVER_ADDRESS = "ai:video:bind:server:address:";

    /**
     * This prefix has no description of its own and sits in the same ai:server:video namespace as
     * the video config and monitor prefixes.
     */
    String AI_SERVER_VIDEO_BIND_FACILITY = "ai:server:video:bind:facility:";
    /*
     * AI煤量监测
     */
    String MTS_MONITOR="mts:monitor:";
    /*
     * PLC状态
     */
    String PLC_STATUS="plc:status:";
    /**
     *
     * 电缆模型 configJson缓存
     */
    String AI_MODEL_CABLE_CONFIGJSON = "ai:model:cable:configjson:";

    /**
     * 电缆模型 推流缓存
     */
    String AI_BLMT_CALBLE_PUSH = "ai:blmt:cable:push:";

    /**
     * 激光雷达业务,缓存channelId
     */
    String LASER_BERTH_CHANNELID = "laser:berth:channelId:";

    /**
     * 视频预警识别模型监测缓存
     */
    String AI_VIDEO_EARLY_WARNING = "ai:video:early:warning:";
    /**
     * 胶带变窄阈值
     */
    String BELT_NARROWING_THRESHOLD = "belt:narrowing:threshold:";

    /**
     * 胶带分割模型  参数配置
     */
    String BELT_SEG_CONFIG_PARAM = "belt:seg:config:param:";


}
