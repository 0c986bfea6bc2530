/*
 * Keeps liveness marks in the central cache. The server key holds the current time and expires
 * after 180 seconds. Each channel record names the owning server and uuid and expires after
 * channel.expire.seconds, 180 by default. Every send rewrites its key and so restarts the expiry;
 * getStatus reads a channel record back, and drop removes it only for the uuid that wrote it.
 */
package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.dto.ChannelMsgDto;
import com.valdanix.util.redis.ICentralCacheService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class HeartBeatServiceImpl implements IHeartBeatService {

    @Autowired
    private ICentralCacheService ccs;

    /**
     * 3 * 60 = 180 seconds, fixed, unlike the channel expiry, which comes from configuration.
     */
    private static final long SERVER_EXPIRE_SECONDS = 3 * 60;

    @Value("${channel.expire.seconds:180}")
    private long CHANNEL_EXPIRE_SECONDS;

    @Value("${server.code}")
    private String serverCode;

    public void sendServerHeartBeat() {
        ccs.putObjectWithExpireTime(CommonConstants.REDIS_SERVER_PREFIX + serverCode, System.currentTimeMillis(), SERVER_EXPIRE_SECONDS);
    }

    @Override
    public void sendChannelHeartBeat(String channelId, String uuid) {
        ccs.putObjectWithExpireTime(CommonConstants.REDIS_CHANNEL_PREFIX + channelId,
                new ChannelMsgDto(serverCode, channelId, System.currentTimeMillis(), uuid),
                CHANNEL_EXPIRE_SECONDS);
    }

    @Override
    public ChannelMsgDto getStatus(String channelId) {
        return ccs.getObject(CommonConstants.REDIS_CHANNEL_PREFIX + channelId, ChannelMsgDto.class);
    }

    @Override
    public void drop(String channelId, String uuid) {
        // Nothing to do when the record has expired or was never written.
        ChannelMsgDto channelMsgDto = this.getStatus(channelId);
        if (channelMsgDto == null) {
            return;
        }

        // Removed only on a uuid match, so if another uuid has since rewritten the record, this
        // drop leaves it in place.
        if (channelMsgDto.getUuid().equals(uuid)) {
            ccs.removeObject(CommonConstants.REDIS_CHANNEL_PREFIX + channelId);
        }
    }
}
