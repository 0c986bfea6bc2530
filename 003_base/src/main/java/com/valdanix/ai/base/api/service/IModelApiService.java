package com.valdanix.ai.base.api.service;

import com.valdanix.ai.base.dto.ModelDetailDto;

/**
 * Read access to model details by model id.
 */
public interface IModelApiService {
    ModelDetailDto findById(String id);
}
