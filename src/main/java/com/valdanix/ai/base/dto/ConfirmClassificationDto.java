/*
 * Carries a picture-center record id together with the tag id to confirm for it.
 */
package com.valdanix.ai.base.dto;

import lombok.Data;

@Data
public class ConfirmClassificationDto {
    /**
     * 图片中心记录id
     */
    private String id;

    /**
     * 标签
     */
    private String signId;
}
