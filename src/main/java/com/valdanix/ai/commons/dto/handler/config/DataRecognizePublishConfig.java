/*
 * Publish settings for data recognition, built on PublishConfig: two counts, a no-repeat window in
 * seconds, and four alarm groups (formula filter, above threshold, below threshold, range). Each
 * group has an alarm code plus board and channel display flags, and the threshold groups add an
 * enable flag and their limit values. Lombok generates all accessors, and the class holds no
 * logic.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class DataRecognizePublishConfig extends PublishConfig {

    @ApiModelProperty("统计次数")
    private Integer allCount;

    @ApiModelProperty("发生次数")
    private Integer happenCount;
    /**
     * xx秒内不重复推送(针对所有推送类型)
     */
    @ApiModelProperty("xx秒内不重复推送(针对所有推送类型)")
    private Integer notRepeatSecond;


    /**
     * 公式过滤推送
     */
    @ApiModelProperty("公式过滤推送报警码")
    private String formulaPushCode;

    @ApiModelProperty("公式过滤推送看板展示")
    private Boolean formulaPushBoard;

    @ApiModelProperty("公式过滤推送通道展示")
    private Boolean formulaPushChannel;

    /**
     * 超出阈值推送
     */
    @ApiModelProperty("超出阈值推送")
    private Boolean beyondPush;

    /**
     * The limits are boxed Doubles, so they stay null when unset, and nothing here reads them.
     */
    @ApiModelProperty("超出阈值")
    private Double beyondVal;

    @ApiModelProperty("超出推送报警码")
    private String beyondPushCode;

    @ApiModelProperty("超出推送看板展示")
    private Boolean beyondPushBoard;

    @ApiModelProperty("超出推送通道展示")
    private Boolean beyondPushChannel;

    /**
     * 低于阈值推送
     */
    @ApiModelProperty("低于阈值推送")
    private Boolean belowPush;

    @ApiModelProperty("低于阈值")
    private Double belowVal;

    @ApiModelProperty("低于推送报警码")
    private String belowPushCode;

    @ApiModelProperty("低于推送看板展示")
    private Boolean belowPushBoard;

    @ApiModelProperty("低于推送通道展示")
    private Boolean belowPushChannel;


    /**
     * 阈值区间推送
     */
    @ApiModelProperty("阈值区间推送")
    private Boolean rangePush;

    @ApiModelProperty("阈值区间开始")
    private Double rangeStart;

    @ApiModelProperty("阈值区间结束")
    private Double rangeEnd;

    @ApiModelProperty("区间推送报警码")
    private String rangePushCode;

    @ApiModelProperty("区间推送看板展示")
    private Boolean rangePushBoard;

    @ApiModelProperty("区间推送通道展示")
    private Boolean rangePushChannel;

}
