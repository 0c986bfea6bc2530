package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.AreaDto;
import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.InfoDto;
import com.valdanix.ai.commons.dto.ModelConfigDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;

import java.util.List;

/**
 * 告警及图片记录
 */
public interface IMtsPicService {

    /**
     * 保存告警
     */
    void saveMonitor(VedioConfigDto configDto, AreaDto areaDto, ModelConfigDto modelConfig,
        String sign, String signCode, String signId, String fileId, String originFileId,
        long time, float confidence, List<InfoDto> info, List<DetectedObj> detectedObjList,
        int height, int width) throws Exception;

    /**
     * 保存低置信度图片
     */
    void processLowConfidence(int type, VedioConfigDto configDto, ModelConfigDto modelConfig, String label, String orifileId, long time, float score, List<DetectedObj> detectedObjList, int height, int width) throws Exception;

    /**
     * 保存图片
     */
    void savePic(int code, VedioConfigDto videoConfigDto, ModelConfigDto modelConfig, String label, String orifileId, long time, float score, List<DetectedObj> detectedObjList, int height, int width) throws Exception;
}
