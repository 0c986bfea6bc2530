/*
 * Holds the single findAll address, bound under url.ai.base.algorithm.
 */
package com.valdanix.ai.mts.config.url;

import lombok.Data;

@Data
public class AlgorithmUrlConfig {

    private String findAll;
}
