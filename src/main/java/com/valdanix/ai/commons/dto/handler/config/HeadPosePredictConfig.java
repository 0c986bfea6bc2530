package com.valdanix.ai.commons.dto.handler.config;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 头部姿态预测结果的推送配置
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HeadPosePredictConfig extends PredictConfig {
}
