package com.valdanix.ai.mts.handler;

/**
 * 调用模型的Handler接口定义
 */
public interface IModelHandler {
}
