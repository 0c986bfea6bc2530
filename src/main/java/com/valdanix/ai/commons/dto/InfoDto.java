/*
 * Detected objects and faces returned together, with Lombok-generated accessors.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

/**
 * 接口返回数据
 */
@Data
public class InfoDto {
    private List<ObjectDto> objects;
    private List<FaceDto> faces;
}
