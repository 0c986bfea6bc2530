package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @desc 图片的分析结果
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ChannelDetectionDto {

    /**
     * 通道ID
     */
    private String channelId;
    /**
     * 图片拍摄时间(时间戳)
     */
    private Long capturedTime;
    /***
     * 文件ID
     */
    private String fileId;

    /***
     * key: 模型编号 value:违规目标集合
     */
    private Map<String, List<DetectedObj>> violationMap;

    /***
     * key: 模型编号 value:误报目标集合
     */
    private Map<String, Set<String>> historyMap;
}
