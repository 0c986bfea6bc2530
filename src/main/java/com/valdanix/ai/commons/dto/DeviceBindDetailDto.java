package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 设施绑定的设备
 */
@Data
public class DeviceBindDetailDto {
}
