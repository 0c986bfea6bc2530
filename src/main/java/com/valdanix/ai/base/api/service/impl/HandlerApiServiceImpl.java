/*
 * Returns the handlers for a tree id by delegating to the handler service, whose concrete class is
 * injected as the field type.
 */
package com.valdanix.ai.base.api.service.impl;

import com.valdanix.ai.base.api.service.IHandlerApiService;
import com.valdanix.ai.base.service.impl.HandlerServiceImpl;
import com.valdanix.ai.commons.dto.HandlerDto;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandlerApiServiceImpl implements IHandlerApiService {
    @Autowired
    private HandlerServiceImpl handlerService;

    @Override
    public List<HandlerDto> findByTreeId(String id) throws Exception {
        // Any exception from that lookup reaches the caller unchanged.
        return handlerService.findByTreeId(id);
    }
}
