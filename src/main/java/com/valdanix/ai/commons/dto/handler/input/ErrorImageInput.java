/*
 * Adds an error code to the image input at the root of a handler tree and exposes it through
 * Error.
 */
package com.valdanix.ai.commons.dto.handler.input;

import com.valdanix.ai.commons.dto.handler.param.Error;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 带错误码的图片输入（处理树的根输入）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ErrorImageInput extends ImageInput implements Error {
    private String errorCode;
}
