/*
 * One detected object: its bounding box, score and class label, with Lombok-generated accessors.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

@Data
public class ObjectDto {

    private double[] box;

    private double score;

    private String classes;
}
