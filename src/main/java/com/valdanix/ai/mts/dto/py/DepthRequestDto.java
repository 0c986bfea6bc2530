/*
 * Request body pairing an image string with an integer level for a colour depth conversion call.
 */
package com.valdanix.ai.mts.dto.py;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 色彩深度转换请求, image为base64
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DepthRequestDto {

    private String image;

    private int level;
}
