package com.valdanix.ai.commons.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 人体姿态检测结果
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DetectedHumanPose extends DetectedObj {
}
