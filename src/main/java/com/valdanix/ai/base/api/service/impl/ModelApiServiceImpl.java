/*
 * Looks up a model's detail record by id by forwarding to the injected model service, returning
 * its result with no conversion or checks.
 */
package com.valdanix.ai.base.api.service.impl;

import com.valdanix.ai.base.api.service.IModelApiService;
import com.valdanix.ai.base.service.IModelService;
import com.valdanix.ai.commons.dto.ModelDetailDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelApiServiceImpl implements IModelApiService {
    @Autowired
    private IModelService modelService;

    @Override
    public ModelDetailDto findById(String id) {
        return modelService.findById(id);
    }
}
