/*
 * Alarm payload carrying the monitor record, an optional picture type, the picture's height and
 * width, and its tags.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * 报警上报内容
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlarmDto {
    private MonitorDto monitor;
    /**
     * 图片类型, 报警时为空
     */
    private Integer type;
    private int height;
    private int width;
    private List<TagDto> tags;
}
