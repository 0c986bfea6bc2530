/*
 * Passes one detected object to child nodes: its Box, label and confidence, served through the
 * Position and Detection interfaces, plus a list of detection areas.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.handler.param.Detection;
import com.valdanix.ai.commons.dto.handler.param.Position;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 单个检测目标的图片输出（传给子节点）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ObjectPositionImageOutput extends ImageOutput implements Position, Detection {
    private Box box;
    private String label;
    private Float confidence;
    private List<DetectionAreaDto> detectionList;
}
