/*
 * Holds cable detection settings as a Lombok data holder, grouping detection parameters,
 * publishing rules for predictions and two publish destinations. The nested static classes form a
 * tree: PredictPublishConfig holds a DefaultConfig, per-cable NumberConfig entries and an
 * EnableMonitor, while DefaultConfig and NumberConfig each hold a Calculate. No logic runs here,
 * and every field is a reference with no default, so unset values stay null.
 */
package com.valdanix.ai.commons.dto.handler.config;

import com.valdanix.ai.commons.dto.CableResultDto;
import com.valdanix.ai.commons.dto.PointDto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

/**
 * @Description:  缆绳检测用到的配置
 */

@Data
public class CableDetectionConfig implements IHandlerConfig, IPublish {
    @ApiModelProperty("参数")
    private CableDetectionConfigParam param;
    @ApiModelProperty("预测结果的推送配置")
    private PredictPublishConfig predictPublishConfig;
    @ApiModelProperty("推送地址")
    private PublishConfig publishConfig;
    @ApiModelProperty("推送地址aiBase")
    private PublishConfig aiBasePublishConfig;

    @Data
    public static class PredictPublishConfig {
        @ApiModelProperty("默认推送配置")
        private DefaultConfig defaultConfig;
        @ApiModelProperty("抓拍出来的图片的fileId")
        private String fileId;
        @ApiModelProperty("缆绳列表")
        private List<CableResultDto> cableList;
        /**
         * Each entry names its cable through the number field, and nothing here keeps those
         * numbers unique.
         */
        @ApiModelProperty("缆绳检测报警配置列表")
        private List<NumberConfig> eventConfigList;
        @ApiModelProperty("开启监测条件")
        private EnableMonitor enableMonitor;
    }

    @Data
    public static class CableDetectionConfigParam {
        @ApiModelProperty("连续多少次检测缆绳数量稳定不变")
        private Integer detectTimes;

        @ApiModelProperty("缆绳断裂点的间距")
        private Double breakGap;

        @ApiModelProperty("缆绳长度阈值")
        private Double cableLengthThreshold;

        @ApiModelProperty("缆绳最小置信度")
        private Double cableMinConfidence;

        /**
         * The outer list can hold several point sequences, with no point count or closure enforced
         * here.
         */
        @ApiModelProperty("多边形")
        private List<List<PointDto>> polygon;


    }

    @Data
    @ApiModel("默认推送配置")
    public static class DefaultConfig {
        @ApiModelProperty("推送间隔 单位：s")
        private Integer pushInterval;
        @ApiModelProperty("曲率")
        private Double curvature;
        @ApiModelProperty("如何计算")
        private Calculate calculate;
    }


    @Data
    @ApiModel("报警条件x次中发送了x次")
    public static class Calculate {
        /**
         * Reading the model label, three matches out of five checks would be calculateCnt 5 and
         * matchCnt 3, and nothing here keeps matchCnt at or below calculateCnt.
         */
        @ApiModelProperty("计算次数")
        private Integer calculateCnt;

        @ApiModelProperty("匹配次数")
        private Integer matchCnt;
    }

    @Data
    @ApiModel("缆绳编号配置")
    public static class NumberConfig {
        @ApiModelProperty("缆绳编号. 0表示第一个缆绳")
        private Integer number;

        @ApiModelProperty("缆绳编号名称")
        private String name;

        /**
         * This field and the two after it repeat DefaultConfig's fields beside a cable number.
         */
        @ApiModelProperty("曲率")
        private Double curvature;

        @ApiModelProperty("报警条件x次中发送了x次")
        private Calculate calculate;

        @ApiModelProperty("推送间隔 单位：s")
        private Integer pushInterval;

        /**
         * As a Boolean this can be null as well as true or false.
         */
        @ApiModelProperty("取消告警")
        private Boolean cancelAlarm;
    }

    @Data
    public static class EnableMonitor {
        @ApiModelProperty("是否开启监测")
        private Boolean enabled;

        @ApiModelProperty("系缆绳幢AI监测")
        private Boolean moorCableAIMonitor;

        @ApiModelProperty("手动开启")
        private Boolean manualEnable;

        @ApiModelProperty("测距启用")
        private Boolean rangeEnable;

        @ApiModelProperty("连续发生次数")
        private Integer happenCount;

        @ApiModelProperty("下限值")
        private Double lowValue;

        @ApiModelProperty("上限值")
        private Double highValue;

        @ApiModelProperty("多久之后启用激光测距,单位分钟")
        private Integer laserBerthTime;
    }
}
