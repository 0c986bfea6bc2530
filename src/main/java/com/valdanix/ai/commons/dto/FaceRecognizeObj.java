/*
 * One recognized face: its box, a numeric code list and a face id.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.util.List;

@Data
public class FaceRecognizeObj {
    /**
     * Starts as an empty Box rather than null.
     */
    private Box box = new Box();
    private List<Double> code;
    private String faceId;
}
