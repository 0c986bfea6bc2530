/*
 * Carries one captured frame together with its channel configuration, area id, model id and
 * capture time.
 */
package com.valdanix.ai.mts.dto;

import com.valdanix.ai.commons.dto.VedioConfigDto;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.awt.image.BufferedImage;

/**
 * 抓拍图片任务
 */
@Data
@AllArgsConstructor
public class MissionDto {

    private BufferedImage frame;

    private VedioConfigDto videoConfigDto;

    private String areaId;

    private String modelId;

    private long time;
}
