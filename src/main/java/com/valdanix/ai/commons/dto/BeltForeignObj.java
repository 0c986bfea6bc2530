package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 皮带异物检测结果
 */
@Data
public class BeltForeignObj {
    /**
     * 结果图片, base64
     */
    private String image;
    /**
     * 异物区域的点坐标
     */
    private Integer[][] areaPoints;
    /**
     * 异物面积占比
     */
    private Double areaRatio;
}
