/*
 * Carries the human poses found in one image, together with the detection areas, as an image
 * output.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.DetectedHumanPose;
import com.valdanix.ai.commons.dto.DetectionAreaDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 人体姿态检测输出
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HumanPoseImageOutput extends ImageOutput {
    private List<DetectedHumanPose> resultList;
    private List<DetectionAreaDto> areaList;
}
