/*
 * Builds the cache key for a monitor's push-message channel map by putting its data id into a
 * fixed pattern.
 */
package com.valdanix.ai.commons.constant;

public class CacheConstants {

    public static final class PUSH_MSG {
        private static final String CHANNEL_MAP_KEY = "push_msg_channel_map_%s";
        public static String getChannelMapKey(String monitorDataId) {
            return String.format(CHANNEL_MAP_KEY, monitorDataId);
        }
    }
}
