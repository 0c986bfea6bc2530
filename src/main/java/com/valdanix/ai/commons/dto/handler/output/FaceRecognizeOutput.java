/*
 * Lets callers read face recognition results without knowing the concrete output class.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.FaceRecognizeObj;

import java.util.List;

/**
 * 人脸结果接口
 */
public interface FaceRecognizeOutput {
    List<FaceRecognizeObj> getResultList();
}
