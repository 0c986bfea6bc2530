/*
 * Holds cable monitoring configuration as a Lombok @Data bean, so every field gets a getter,
 * setter, equals, hashCode and toString, and Swagger annotations describe each field for the API
 * docs. The outer object carries a push interval, a default config, a per-cable event config list
 * and the monitoring enable switches, with the nested static classes defining those parts. Every
 * field is a boxed type or object reference, so any value not set stays null and callers must
 * check before unboxing.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * Description: 缆绳上会用到的配置信息
 **/
@Data
public class CableConfigJson {
    /**
     * Interval is in seconds, and DefaultConfig and NumberConfig each carry a field of the same
     * name and unit.
     */
    @ApiModelProperty(value = "推送间隔 单位：s")
    private Integer pushInterval;


    @ApiModelProperty(value = "默认配置")
    private DefaultConfig defaultConfig;

    @ApiModelProperty(value = "缆绳事件检测配置列表")
    private List<NumberConfig> eventConfigList;

    @ApiModelProperty(value = "开启监测条件")
    private EnableMonitor enableMonitor;

    @Data
    @ApiModel(description = "默认推送配置")
    public static class DefaultConfig {
        @ApiModelProperty(value = "推送间隔 单位：s")
        private Integer pushInterval;

        @ApiModelProperty(value = "曲率")
        private Double curvature;

        @ApiModelProperty(value = "如何计算")
        private Calculate calculate;
    }

    @Data
    @ApiModel(description = "缆绳编号配置")
    public static class NumberConfig {
        /**
         * Numbering is zero-based, so the first cable is 0.
         */
        @ApiModelProperty(value = "编号. 0表示第一个缆绳")
        private Integer number;

        @ApiModelProperty(value = "通道名称")
        private String name;

        @ApiModelProperty(value = "曲率")
        private Double curvature;

        @ApiModelProperty(value = "如何计算")
        private Calculate calculate;

        @ApiModelProperty(value = "推送间隔 单位：s")
        private Integer pushInterval;
    }

    @Data
    @ApiModel(description = "测距通道编号")
    public static class ChannelConfig {
        /**
         * Channel numbering is zero-based as well: 0 is the first channel.
         */
        @ApiModelProperty(value = "通道编号. 0表示第一个通道")
        private Integer no;

        @ApiModelProperty(value = "通道名称")
        private String name;

        @ApiModelProperty(value = "如何计算")
        private Calculate calculate;

        @ApiModelProperty(value = "新事件发生满足的条件")
        private Condition condition;
    }

    @Data
    @ApiModel(description = "新事件发生满足的条件")
    public static class Condition {
        @ApiModelProperty(value = "下限")
        private Integer minValue;

        @ApiModelProperty(value = "上限")
        private Integer maxValue;
    }

    @Data
    @ApiModel(description = "如何计算")
    public static class Calculate {
        @ApiModelProperty(value = "每隔X次. 连续的计算次数")
        private Integer calculateCnt;

        /**
         * Read together with calculateCnt: per the descriptions, calculateCnt 5 with matchCnt 3
         * means the condition is expected to hold 3 times within 5 consecutive calculations.
         */
        @ApiModelProperty(value = "有X次. 在calculateCnt中期望满足条件的次数")
        private Integer matchCnt;
    }

    @Data
    @ApiModel(description = "开启监测条件")
    public static class EnableMonitor {
        @ApiModelProperty(value = "系缆绳幢AI监测")
        private Boolean moorCableAIMonitor;
        @ApiModelProperty(value = "手动开启")
        private Boolean manualEnable;
        @ApiModelProperty(value = "测距接入")
        private RangeAccess rangeAccess;
    }

    @Data
    @ApiModel(description = "测距接入")
    public static class RangeAccess {
        @ApiModelProperty(value = "测距启用")
        private Boolean rangeEnable;
        @ApiModelProperty(value = "正式开启监测")
        private Boolean realEnable;
        @ApiModelProperty(value = "选择设备接入Id")
        private String deviceId;
        /**
         * This is in milliseconds, unlike the push intervals, which are in seconds.
         */
        @ApiModelProperty(value = "读数频率 单位：ms")
        private Integer readInterval;
    }
}
