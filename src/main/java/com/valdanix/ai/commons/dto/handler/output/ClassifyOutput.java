/*
 * Contract for outputs that expose their image label results through a single getter.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.ImageLabelResultDto;

import java.util.List;

public interface ClassifyOutput {

    /**
     * 图片标签结果
     *
     * @return 标签结果
     */
    List<ImageLabelResultDto> getResultList();


}
