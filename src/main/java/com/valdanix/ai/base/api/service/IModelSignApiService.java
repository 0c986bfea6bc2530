/*
 * Fetches every model sign as a list; may throw checked exceptions.
 */
package com.valdanix.ai.base.api.service;

import com.valdanix.ai.commons.dto.ModelSignDto;

import java.util.List;

public interface IModelSignApiService {
    List<ModelSignDto> findAll() throws Exception;
}
