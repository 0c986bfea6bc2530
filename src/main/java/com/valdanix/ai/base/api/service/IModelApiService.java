/*
 * Looks up one model's details by its id.
 */
package com.valdanix.ai.base.api.service;

import com.valdanix.ai.commons.dto.ModelDetailDto;

public interface IModelApiService {
    ModelDetailDto findById(String id);
}
