/*
 * Holds a tenant's id and display name.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 租户
 */
@Data
public class TenantDto {
    private String id;
    private String name;
}
