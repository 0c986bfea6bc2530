/*
 * Request payload that pairs a recognition record id with a personnel signature id.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

@Data
public class ConfirmClassificationDto {
	/**
	 * 识别记录id
	 */
    private String id;
    
    /**
     * 人员签名id
     */
    private String signId;
}
