/*
 * Holds two static atomic counters, each starting at zero, shared across the process.
 */
package com.valdanix.ai.mts.cache;

import java.util.concurrent.atomic.AtomicInteger;

public class RunningWay {
	
	public static AtomicInteger channelRunningWay = new AtomicInteger(0);
	
	public static AtomicInteger fileRunningWay = new AtomicInteger(0);
	
}
