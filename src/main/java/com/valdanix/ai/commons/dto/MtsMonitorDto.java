/*
 * Pairs an mts address with a monitor flag; Lombok supplies no-arg and all-args constructors.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MtsMonitorDto {
    private String mtsAddress;
    private Boolean monitor;
}
