/*
 * Declares one operation: sending a message through a named exchange and routing key.
 */
package com.valdanix.ai.base.service;

/**
 * 消息推送接口
 */
public interface IPublishService {

	public void pushToQueue(Object message, String exchange, String routerKey);
	
}
