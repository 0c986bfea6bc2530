/*
 * Lombok data holder for segmentation values of one channel and handler. It holds left and right
 * K, B and W groups, height, edges, new widths and two deviation values, all nullable Doubles.
 */
package com.valdanix.ai.commons.dto.handler.config;

import lombok.Data;

@Data
public class DashboardSegParamConfig {
    private String channelId;
    private String handlerName;
    private Double leftK;
    private Double leftB;
    private Double leftW;
    private Double rightK;
    private Double rightB;
    private Double rightW;
    private Double height;
    private Double edgeLeft;
    private Double edgeRight;
    private Double newLeftW;
    private Double newRightW;
    private Double deviationValue;
    private Double configDeviationValue;
}
