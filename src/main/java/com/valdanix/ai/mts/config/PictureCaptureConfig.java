/*
 * Carries tuning values for picture capture: a queue threshold, a change amount, a frame index and
 * two switches, bound from the picture.capture prefix through the setters. Every field is a
 * wrapper type, so a key left out of the configuration stays null. Unboxing such a null into a
 * primitive throws NullPointerException.
 */
package com.valdanix.ai.mts.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "picture.capture")
public class PictureCaptureConfig {

    /**
     * 队列容量与队列处占用量差额达到此值时，采取加速补偿方式 <br>
     * 比如队列大小设置为100，此处设置为20，且当前队列处已经占用了50，则当前队列容量为100-50=50 <br>
     * 队列容量大于等于20，那么继续可以以加速的方式进行补偿
     */
    private Double queueUsedRate;
    /**
     * 包中画面变化量
     */
    private Integer changeValue;
    /**
     * 处理图片的索引
     */
    private Integer streamFrameIndex;
    /**
     * 是否使用关键帧处理
     */
    private Boolean useKeyFrame;

    /**
     * 是否开启日志打印
     */
    private Boolean enableLog;

    public Double getQueueUsedRate() {
        return queueUsedRate;
    }

    public void setQueueUsedRate(Double queueUsedRate) {
        this.queueUsedRate = queueUsedRate;
    }

    public Integer getChangeValue() {
        return changeValue;
    }

    public void setChangeValue(Integer changeValue) {
        this.changeValue = changeValue;
    }

    public Integer getStreamFrameIndex() {
        return streamFrameIndex;
    }

    public void setStreamFrameIndex(Integer streamFrameIndex) {
        this.streamFrameIndex = streamFrameIndex;
    }

    /**
     * Returns the Boolean object as stored, so an unset flag comes back as null rather than false.
     */
    public Boolean getUseKeyFrame() {
        return useKeyFrame;
    }

    public void setUseKeyFrame(Boolean useKeyFrame) {
        this.useKeyFrame = useKeyFrame;
    }

    /**
     * Same as useKeyFrame: callers see null, not false, when the property is missing.
     */
    public Boolean getEnableLog() {
        return enableLog;
    }

    public void setEnableLog(Boolean enableLog) {
        this.enableLog = enableLog;
    }
}
