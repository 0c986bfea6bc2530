/*
 * Produces random identifiers of 32 lowercase hex characters: a random UUID with its four hyphens
 * removed.
 */
package com.valdanix.ai.mts.util;

import java.util.UUID;

/**
 * UUID 生成
 */
public class UUIDGenerator {

    /**
     * 32 位, 不含 "-"
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
