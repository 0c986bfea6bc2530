/*
 * Image input carrying one box and a list of detection areas; Lombok generates the accessors, and
 * equals and hashCode include the inherited ImageInput fields.
 */
package com.valdanix.ai.commons.dto.handler.input;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.handler.param.Detection;
import com.valdanix.ai.commons.dto.handler.param.Position;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 图片输入（带有多个区域对象）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DetectionImageInput extends ImageInput implements Position, Detection {

    private Box box;
    private List<DetectionAreaDto> detectionList;
    private String label;
    private Float confidence;


}
