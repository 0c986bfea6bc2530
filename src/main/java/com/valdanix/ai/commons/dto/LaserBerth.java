/*
 * Holds one reading from a berth sensor as a plain data holder. Lombok's @Data generates getters,
 * setters, equals, hashCode and toString from the fields below.
 */
package com.valdanix.ai.commons.dto;

import lombok.Data;

/**
 * 激光泊位传感器对象
 */
@Data
public class LaserBerth {
    /**
     * Only the six position fields and the timestamp are numeric. Every other reading is stored as
     * a String, so a caller must parse it before doing arithmetic with it.
     */
    private double xLA;
    private double yLA;
    private double xLB;
    private double yLB;
    private double xPos;
    private double yPos;
    private String ROT;
    private String SOG;
    private String aalarm;
    private String adis;
    private String angle;
    private String anglealarm;
    private String aspeed;
    private String balarm;
    private String bdis;
    private String bspeed;
    private String direction;
    private String flowdirection;
    private String flowspeed;
    private String humidity;
    private String status;
    private String temperature;
    private String tidelevel;
    private String visibility;
    private String waveheight;
    private String windirection;
    private String windpower;
    private String windspeed;
    private String berthname;
    private String boatname;
    private String mmsi;
    private long timestamp;
}
