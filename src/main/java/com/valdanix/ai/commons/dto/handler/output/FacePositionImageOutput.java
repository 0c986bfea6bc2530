/*
 * Passes one face to child nodes as an image output, with its Box, a face id, and the face code as
 * a list of doubles.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.handler.param.Position;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 单个人脸的图片输出（传给子节点）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FacePositionImageOutput extends ImageOutput implements Position {
    private Box box;
    private String faceId;
    /**
     * 人脸编号
     */
    private List<Double> code;
}
