package com.valdanix.ai.mts.captor;

/**
 * 执行任务 接口
 */
public interface ICaptor extends Runnable {

    /**
     * 实现抓拍
     */
    void capture() throws Exception;

}
