/*
 * Hands an object to a queue addressed by exchange name and route key.
 */
package com.valdanix.ai.base.api.service;

public interface IPublishApiService {
    /**
     * 传递数据
     */
    void pushToQueue(Object object, String exchangeName, String routeKey);
}
