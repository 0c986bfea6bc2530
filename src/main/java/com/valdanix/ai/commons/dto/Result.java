/*
 * Wraps an interface response with rc, payload, error and message, built through factories that
 * set rc to 0 for success or 1 for failure.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 接口返回结果, rc: 0成功 1失败; err: 失败原因; ret: 返回数据
 */
@Data
public class Result<T> {
    private int rc;

    private T ret;

    private String err;

    /**
     * 失败时的提示
     */
    private String msg;

    /**
     * Delegates with a null payload, giving rc 0 and a null ret.
     */
    public static <T> Result<T> newSuccess() {
        return newSuccess(null);
    }

    public static <T> Result<T> newSuccess(T ret) {
        Result<T> result = new Result<>();
        result.setRc(0);
        result.setRet(ret);
        return result;
    }

    /**
     * Sets rc to 1 and both texts, leaving ret null.
     */
    public static <T> Result<T> newFaild(String err, String msg) {
        Result<T> result = new Result<>();
        result.setRc(1);
        result.setErr(err);
        result.setMsg(msg);
        return result;
    }
}
