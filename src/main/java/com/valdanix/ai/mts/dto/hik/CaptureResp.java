/*
 * Holds the picture URL that a capture request returns.
 */
package com.valdanix.ai.mts.dto.hik;

import lombok.Data;

/**
 * 抓图返回
 */
@Data
public class CaptureResp {

    private String picUrl;
}
