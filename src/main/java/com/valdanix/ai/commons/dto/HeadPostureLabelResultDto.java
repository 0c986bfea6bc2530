package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 头部姿势检测结果
 */
@Data
public class HeadPostureLabelResultDto {
}
