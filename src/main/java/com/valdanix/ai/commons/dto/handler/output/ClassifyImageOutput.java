/*
 * Classification image output holding label results, a single box, a list of boxes and a push
 * flag.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.DetectionAreaDto;
import com.valdanix.ai.commons.dto.ImageLabelResultDto;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * The Lombok getter for resultList is what fulfils ClassifyOutput's getResultList contract.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ClassifyImageOutput extends ImageOutput implements ClassifyOutput {

    /**
     * 标签信息
     */
    private List<ImageLabelResultDto> resultList;
    /**
     * 单个box
     */
    private Box box;
    /**
     * 多个对应box
     */
    private List<Box> boxList;

    /**
     * 是否推送标志
     */
    private Boolean push;

    /**
     * 检测区域
     */
    private List<DetectionAreaDto> areaList;

}
