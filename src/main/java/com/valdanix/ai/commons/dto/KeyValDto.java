/*
 * Pairs a key of any type with a string value for display lists.
 */
package com.valdanix.ai.commons.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 键值对
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeyValDto {
    private Object key;
    private String val;
}
