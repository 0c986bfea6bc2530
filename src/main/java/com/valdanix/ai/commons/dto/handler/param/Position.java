/*
 * Exposes a Box giving where a target lies in the image.
 */
package com.valdanix.ai.commons.dto.handler.param;

import com.valdanix.ai.commons.dto.Box;

/**
* 目标位置接口
*/
public interface Position {
    public Box getBox();
}
