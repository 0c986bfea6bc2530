/*
 * Declares a single operation with no inputs or result that replays messages.
 */
package com.valdanix.ai.base.service;

/**
 * 消息回放
 */
public interface IRepushService {
	
	void repush();
	
}
