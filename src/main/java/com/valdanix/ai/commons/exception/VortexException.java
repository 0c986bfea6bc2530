/*
 * Unchecked exception that carries an integer status code next to its message, so callers can read
 * both without declaring it.
 */
package com.valdanix.ai.commons.exception;

/**
 * 所有自定义异常的通用类
 */
public class VortexException extends RuntimeException {

    /**
     * 错误码
     */
    private int status;

    /**
     * 错误详细信息
     */
    private String msg;

    /**
     * 不指定错误码的时候使用的默认错误码
     */
    public static final int ERROR_CODE_DEFAULT = -1;


    public VortexException(int status, String msg) {
        super(msg);
        this.msg = msg;
        this.status = status;
    }

    /**
     * The message-only form sets the status to ERROR_CODE_DEFAULT, which is -1.
     */
    public VortexException(String msg) {
        super(msg);
        this.msg = msg;
        this.status = ERROR_CODE_DEFAULT;
    }

    /**
     * Passes the cause to the superclass, so getCause returns it and stack traces show it.
     */
    public VortexException(int status, String msg, Throwable cause) {
        super(msg, cause);
        this.msg = msg;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

}
