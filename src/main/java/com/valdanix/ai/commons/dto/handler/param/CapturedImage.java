package com.valdanix.ai.commons.dto.handler.param;

import java.awt.image.BufferedImage;

/**
* 原始图接口
*/
public interface CapturedImage {
    /**
     * 获取截取原始图
     * @return
     */
    public BufferedImage getCapturedImage();

    /**
     * 获取截图图片id
     * @return
     */
    public String getCapturedImageId();

}
