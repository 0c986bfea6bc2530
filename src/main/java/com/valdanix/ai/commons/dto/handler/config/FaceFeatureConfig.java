/*
 * Face-feature extraction task configuration carrying only its push destination.
 */
package com.valdanix.ai.commons.dto.handler.config;

import lombok.Data;

/**
 * 人脸特征抽取任务的配置
 */
@Data
public class FaceFeatureConfig implements IHandlerConfig{
    private PublishConfig publishConfig;
}
