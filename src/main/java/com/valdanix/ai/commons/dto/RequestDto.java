/*
 * Lombok data holder; the all-arguments constructor takes imageBytes first, then modelCode, in
 * field order.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @Description: 用于封装通用算法请求体
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RequestDto {

    private byte[] imageBytes;

    private String  modelCode;
}
