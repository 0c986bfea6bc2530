/*
 * Exposes areas, each inner list holding the points of one area.
 */
package com.valdanix.ai.commons.dto.handler.param;

import com.valdanix.ai.commons.dto.PointDto;

import java.util.List;

public interface AreaList {
    public List<List<PointDto>> getAreaList() ;
}
