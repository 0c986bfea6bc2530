package com.valdanix.ai.mts.service;

/**
 * 推送结果
 *
 */
public interface IPublishService {

    /**
     * 推送数据
     *
     * @param data 数据
     * @param channelId 数据生产者ID
     * @param topic 消息队列每类数据的唯一标识
     */
    void pushToQueue(Object data, String channelId, String topic);

}
