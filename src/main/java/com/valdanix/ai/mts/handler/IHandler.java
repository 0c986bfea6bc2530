package com.valdanix.ai.mts.handler;

/**
 * Handler接口定义
 *
 */
public interface IHandler<IN,OUT> {
    /**
     * 处理方法
     * @param in   输入图像信息
     * @return 输出图像信息
     */
    OUT handle(IN in);

    /**
     * 执行处理并调度子节点
     */
    void process() throws Exception;
}
