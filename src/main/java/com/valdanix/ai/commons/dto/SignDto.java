/*
 * Holds one sign's key, value, confidence, chosen flag and model sign id, with Lombok accessors.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class SignDto implements Serializable {

    private boolean isChosen;

    private double confidence;

    private String key;

    private String val;

    private String modelSignId;

}
