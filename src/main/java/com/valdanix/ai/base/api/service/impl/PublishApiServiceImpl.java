package com.valdanix.ai.base.api.service.impl;

import com.valdanix.ai.base.api.service.IPublishApiService;
import com.valdanix.ai.base.service.IPublishService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PublishApiServiceImpl implements IPublishApiService {
    @Autowired
    private IPublishService publishService;

    @Override
    public void pushToQueue(Object object, String exchangeName, String routeKey) {
        // The object, exchange name and routing key are handed to the publish service unchanged.
        publishService.pushToQueue(object, exchangeName, routeKey);
    }
}
