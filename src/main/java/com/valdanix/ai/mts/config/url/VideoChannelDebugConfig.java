/*
 * Holds one string setting, with accessors generated by Lombok @Data.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

@Data
public class VideoChannelDebugConfig {
    /**
     * 查询全部视频通道
     */
    private  String  findAll;
}
