package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 标签及其占比
 */
@Data
public class RatioLabelResultDto {
}
