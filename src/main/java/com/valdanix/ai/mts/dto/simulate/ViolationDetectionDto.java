/*
 * Holds one violation result, with its channel, violation code, capture time and file id, and
 * Lombok-generated accessors.
 */
package com.valdanix.ai.mts.dto.simulate;

import lombok.Data;

@Data
public class ViolationDetectionDto {

    private String channelId;
    private String channelNum;
    private String violationCode;
    private Long capturedTime;
    private String fileId;


}
