package com.valdanix.ai.commons.dto.handler.input;

/**
 * 程序输入
 */
public interface Input {

}
