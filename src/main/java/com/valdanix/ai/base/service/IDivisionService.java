package com.valdanix.ai.base.service;

import java.util.Set;

/**
 * 与分割有关的业务服务类
 *
 */
public interface IDivisionService {

    /**
     * 获取所有违规行为
     * @return
     * @throws Exception
     */
    Set<String> getAllViolation() throws Exception;


    /**
     * 根据通道id获取违规行为
     * @param channelId
     * @return
     * @throws Exception
     */
    Set<String> getViolationByChannelId(String channelId) throws Exception;

}
