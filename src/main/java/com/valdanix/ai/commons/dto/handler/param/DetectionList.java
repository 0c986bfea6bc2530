package com.valdanix.ai.commons.dto.handler.param;

import com.valdanix.ai.commons.dto.DetectionAreaDto;

import java.util.List;

/**
* 检测列表
*/
public interface DetectionList {
    //将检测目标列表暴露出来
    List<DetectionAreaDto> getDetectionList();
}
