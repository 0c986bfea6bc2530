/*
 * Mutable bean carrying one event record's fields; Lombok generates a public getter and setter for
 * each field and adds nothing else.
 */
package com.valdanix.ai.audit.dto;

import java.sql.Timestamp;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok adds no constructor here, so the implicit no-argument one leaves every field null, since
 * all fields use wrapper types rather than primitives.
 */
@Setter
@Getter
public class EventDto {
    private Long createTime;
    private Long updateTime;
    private Long deleteTime;
    private Boolean deleted;
    private String projectCode;

    private Long dataTime;
    /**
     * dataTimestamp is set independently of dataTime through its own setter; nothing here derives
     * one from the other.
     */
    private Timestamp dataTimestamp;

    private Long id;
    private String deviceType;
    private String auditUserDeptId;
    private String deviceCode;
    private Float speed;
    private Double lon;
    private Double lat;
    private String uploadWay;
    private String tenantId;
    private String fileInfo;
    private String alarmType;
    private Boolean valid;
    private String invalidReason;
    private String staffId;
    private String videoUrl;
    private String eventPhoto;
    private String carId;
    private String carCode;
    private String address;

    private String workElementId;
    private String workElementName;
    private String workElementCode;

    private String eventStatus;
    private Integer eventStatusValue;
    private String eventTypeCode;
    private String auditUserId;
    private String auditStaffName;
    private Long auditTime;
    private Timestamp auditTimestamp;
    private String drawEventPhoto;
    private String filterType;
    private String filterReason;
    private String caseCode;
    private String businessId;

    private String currentDealStatusValue;
    private String currentDealStatusCode;

    private String reportUserId;
    /**
     * Durations are Integer seconds, so null stays distinct from a zero-second duration.
     */
    private Integer auditDurationSeconds;
    private Integer waitDurationSeconds;
    private Integer projectPriority;
    private Integer casePriority;
}
