/*
 * Carries a tenant's video channel point configuration, linking one channel to electromechanical
 * facilities and their bind details. Lombok @Data generates the accessors, equals, hashCode and
 * toString.
 */
package com.valdanix.ai.commons.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 视频点位配置
 **/
@Data
@ApiModel(description = "视频点位配置")
public class VideoConfigDto {

    @ApiModelProperty("租户Id")
    private String tenantId;

    @ApiModelProperty("视频通道记录Id. 视频产品channel表")
    private String channelId;

    @ApiModelProperty("机电设施记录Id")
    private String facilityId;

    /**
     * Sits alongside the single facilityId, and nothing here ties the two together.
     */
    @ApiModelProperty("机电设施记录Id列表")
    private List<String> facilityIdList;

    private List<DeviceBindDetailDto> bindDetailList;

    private Integer runningStatus;

    private Integer plcNo;

    @ApiModelProperty("生产设备")
    private String productionEquipment;

}
