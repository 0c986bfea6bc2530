/*
 * Reads every signal point row from the SQL repository and returns them converted to DTOs.
 */
package com.valdanix.ai.base.api.service.impl;

import com.valdanix.ai.base.api.service.IModelSignApiService;
import com.valdanix.ai.base.dao.sql.IModelSignResposity;
import com.valdanix.ai.base.model.sql.ModelSign;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.commons.dto.ModelSignDto;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelSignApiServiceImpl implements IModelSignApiService {

    @Autowired
    private IModelSignResposity modelSignResposity;

    @Override
    public List<ModelSignDto> findAll() throws Exception {
        // Loads all rows with no filter or paging, so the result grows with the table.
        List<ModelSign> list = modelSignResposity.findAll();
        // Maps each entity to a new ModelSignDto; any exception from the copy reaches the caller,
        // since the method declares throws Exception.
        return BeanUtil.copy(list, ModelSignDto.class);
    }
}
