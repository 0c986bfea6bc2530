/*
 * Lombok data bean with no fields, so any two instances compare equal.
 */
package com.valdanix.ai.commons.dto.handler.config;

import lombok.Data;

@Data
public class RecognizeFilterConfig {
}
