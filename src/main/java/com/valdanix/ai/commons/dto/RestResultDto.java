/*
 * Wraps an HTTP response body with a result code, message, payload and error text. Each of the two
 * factories sets result to RESULT_SUCCESS or RESULT_FAIL and fills only the fields that fit that
 * outcome.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * http接口返回结果, result: 0成功 1失败
 */
@Data
public class RestResultDto<T> {
    public static final Integer RESULT_SUCCESS = 0;
    public static final Integer RESULT_FAIL = 1;

    private Integer result;

    private String msg;

    private T data;

    /**
     * 失败时的异常信息
     */
    private String exception;

    /**
     * Leaves exception null.
     */
    public static <T> RestResultDto<T> newSuccess(T data, String msg) {
        RestResultDto<T> dto = new RestResultDto<>();
        dto.setResult(RESULT_SUCCESS);
        dto.setData(data);
        dto.setMsg(msg);
        return dto;
    }

    /**
     * Leaves data null; the type parameter is inferred at the call site.
     */
    public static <T> RestResultDto<T> newFalid(String msg, String exception) {
        RestResultDto<T> dto = new RestResultDto<>();
        dto.setResult(RESULT_FAIL);
        dto.setMsg(msg);
        dto.setException(exception);
        return dto;
    }
}
