/*
 * Typed access to detected objects, shared by face-feature and object-detection outputs.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.DetectedObj;

import java.util.List;

/**
 * 物体识别结果接口
 */
public interface ObjectDetectionOutput {
    List<DetectedObj> getResultList();
}
