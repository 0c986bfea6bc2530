/*
 * Generic response envelope pairing a string code with a typed data payload.
 */
package com.valdanix.ai.mts.dto.hik;

import lombok.Data;

/**
 * 开放平台接口返回
 */
@Data
public class RespDto<T> {

    private String code;

    private T data;
}
