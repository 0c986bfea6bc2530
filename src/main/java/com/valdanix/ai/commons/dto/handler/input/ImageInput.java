package com.valdanix.ai.commons.dto.handler.input;

import com.valdanix.ai.commons.dto.handler.param.AbstractImage;

/**
 * 图片输入
 */
public class ImageInput extends AbstractImage implements Input {
}
