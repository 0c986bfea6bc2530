/*
 * Configures an image quality handler as an ordered list of tasks plus publishing settings. Each
 * task names a contour, colour or scale step and carries a loosely typed settings map whose keys
 * depend on that step.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * 图片质量处理配置
 */
@Data
public class ImageQualityConfig implements IHandlerConfig, IPublish {

    @ApiModelProperty("按顺序执行的处理任务")
    private List<QualityTask> taskList;

    @ApiModelProperty("推送间隔和推送方式")
    private PublishConfig publishConfig;

    /**
     * Because config is Map<String, Object>, Jackson fills it with whatever types the JSON holds,
     * such as Integer or Double for numbers.
     */
    @Data
    public static class QualityTask {
        private TaskEnum task;

        /**
         * COLOR: Color 的字段; SCALE: height, width
         */
        private Map<String, Object> config;
    }

    @Data
    public static class Color {
        private ColorEnum color;

        /**
         * GRAY / COLOR: level
         */
        private Map<String, Object> config;
    }

    public enum TaskEnum {
        CONTOUR, COLOR, SCALE
    }

    public enum ColorEnum {
        BLACK_WHITE, GRAY, COLOR
    }
}
