/*
 * Channel heartbeat giving the server code, the channel id, a time, and the identifier of the
 * capture thread that sent it.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 通道心跳
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChannelMsgDto {
    private String serverCode;
    private String channelId;
    private long time;
    /**
     * 取图线程的标识
     */
    private String uuid;
}
