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
    public void pushToQueue(Object info, String key, String type) {
        // Info, key and type are handed to the publish service unchanged.
        publishService.pushToQueue(info, key, type);
    }
}
