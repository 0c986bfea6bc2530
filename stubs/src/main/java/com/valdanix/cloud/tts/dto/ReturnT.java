package com.valdanix.cloud.tts.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the job-scheduling client's answer (its library is not served).
 */
@Data
public class ReturnT<T> implements Serializable {

    public static final int SUCCESS_CODE = 200;

    private int code;

    private String msg;

    private T content;

    private Long result;

    public static <T> ReturnT<T> handleSuccessWithResultMsg(long result, String msg) {
        ReturnT<T> returnT = new ReturnT<>();
        returnT.setCode(SUCCESS_CODE);
        returnT.setResult(result);
        returnT.setMsg(msg);
        return returnT;
    }
}
