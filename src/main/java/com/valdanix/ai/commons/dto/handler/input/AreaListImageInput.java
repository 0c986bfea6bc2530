/*
 * Image input that adds a list of areas, each area a list of points; generated equality also
 * compares the inherited image fields.
 */
package com.valdanix.ai.commons.dto.handler.input;

import com.valdanix.ai.commons.dto.PointDto;
import com.valdanix.ai.commons.dto.handler.param.AreaList;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 图片输入（带多个区域对象）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AreaListImageInput extends ImageInput implements AreaList {


    private List<List<PointDto>> areaList;
}
