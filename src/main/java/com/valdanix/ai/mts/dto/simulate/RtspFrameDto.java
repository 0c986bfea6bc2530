/*
 * Carries one captured image frame with its tenant, channel and capture time; Lombok @Data
 * generates the accessors, equals and hashCode.
 */
package com.valdanix.ai.mts.dto.simulate;

import lombok.Data;

import java.awt.image.BufferedImage;

@Data
public class RtspFrameDto {

    private String tenantId;

    private String channelId;

    private String channelNum;

    private BufferedImage image;

    private Long capturedTime;



}
