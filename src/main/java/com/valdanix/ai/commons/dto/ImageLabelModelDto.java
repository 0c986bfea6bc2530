/*
 * Settings for loading an image labeling model: model and label files, input and output names,
 * input size, mean and scale values, and GPU settings.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

@Data
public class ImageLabelModelDto {
    private String modelFile;

    private String labelFile;

    private String input;

    private String output;

    private int height;

    private int width;

    private float mean;

    private float scale;

    private float gpuOccupy;

    private String gpuDevice;
}
