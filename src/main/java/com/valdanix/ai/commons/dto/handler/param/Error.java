/*
 * Lets an implementing object report an error code as a string.
 */
package com.valdanix.ai.commons.dto.handler.param;

public interface Error {
    public String  getErrorCode();

}
