/*
 * Request body carrying a single image string for an image processing call.
 */
package com.valdanix.ai.mts.dto.py;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 图像处理请求, image为base64
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RequestDto {

    private String image;
}
