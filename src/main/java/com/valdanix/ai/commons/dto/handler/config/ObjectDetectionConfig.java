/*
 * Groups the settings for an object-detection handler. One filter processes predictions and a
 * second decides which predictions are pushed to publishConfig. A separate artificial-diagnosis
 * path has its own trigger conditions and its own push target. The class holds data only and
 * applies none of these filters itself.
 */
package com.valdanix.ai.commons.dto.handler.config;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ObjectDetectionConfig implements IHandlerConfig {

    /**
     * processFilterConfig is a PredictFilterConfig while publishFilterConfig is a
     * PublishFilterConfig, so processing and pushing are configured by different types.
     */
    @ApiModelProperty("预测结果的处理配置")
    private PredictFilterConfig processFilterConfig;

    @ApiModelProperty("预测结果的推送配置")
    private PublishFilterConfig publishFilterConfig;

    @ApiModelProperty("推送地址")
    private PublishConfig publishConfig;

    @ApiModelProperty("人工诊断条件")
    private ArtificialFilterConfig artificialFilterConfig;

    /**
     * Uses the same PublishConfig type as publishConfig but is a separate field, so
     * artificial-diagnosis pushes can target a different destination.
     */
    @ApiModelProperty("人工诊断推送地址")
    private PublishConfig artificialPublishConfig;

    public PredictFilterConfig getProcessFilterConfig() {
        return processFilterConfig;
    }

    public PublishFilterConfig getPublishFilterConfig() {
        return publishFilterConfig;
    }

    public PublishConfig getPublishConfig() {
        return publishConfig;
    }

    public ArtificialFilterConfig getArtificialFilterConfig() {
        return artificialFilterConfig;
    }

    public PublishConfig getArtificialPublishConfig() {
        return artificialPublishConfig;
    }

    public void setProcessFilterConfig(PredictFilterConfig processFilterConfig) {
        this.processFilterConfig = processFilterConfig;
    }

    public void setPublishFilterConfig(PublishFilterConfig publishFilterConfig) {
        this.publishFilterConfig = publishFilterConfig;
    }

    public void setPublishConfig(PublishConfig publishConfig) {
        this.publishConfig = publishConfig;
    }

    public void setArtificialFilterConfig(ArtificialFilterConfig artificialFilterConfig) {
        this.artificialFilterConfig = artificialFilterConfig;
    }

    public void setArtificialPublishConfig(PublishConfig artificialPublishConfig) {
        this.artificialPublishConfig = artificialPublishConfig;
    }

    @Data
    public static class ArtificialFilterConfig {
        @ApiModelProperty("无结果时推送人工诊断")
        private Boolean publishOnNoResult;

        @ApiModelProperty("有结果时按filterConfig推送人工诊断")
        private Boolean publishOnResult;

        /**
         * Reuses the PredictFilterConfig type of processFilterConfig, but as a separate instance.
         */
        private PredictFilterConfig filterConfig;
    }
}
