/*
 * Image input holding a list of labelled detection areas; the generated equals and hashCode
 * compare this list together with the ImageInput fields.
 */
package com.valdanix.ai.commons.dto.handler.input;

import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.handler.param.DetectionList;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 标注对象图片输入
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DetectionListImageInput extends ImageInput implements DetectionList {
    
    private List<DetectionAreaDto> detectionList;
}
