/*
 * Turns a channel config, a model config and detection results into a MonitorDto plus pixel tag
 * boxes and passes them to the alarm process service. saveMonitor goes to processAlarm,
 * processLowConfidence to its namesake, and savePic to savePic with the caller's code. The last
 * two share createMonitorDto, while saveMonitor builds its own record with area and model code. In
 * every record the tenant name copied from the config is overwritten by a tenant cache lookup.
 */
package com.valdanix.ai.mts.service;

import com.google.common.collect.Lists;
import com.valdanix.ai.commons.dto.AreaDto;
import com.valdanix.ai.commons.dto.Box;
import com.valdanix.ai.commons.dto.DetectedObj;
import com.valdanix.ai.commons.dto.InfoDto;
import com.valdanix.ai.commons.dto.ModelConfigDto;
import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.TagDto;
import com.valdanix.ai.commons.dto.TenantDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.cache.MtsTenantCache;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class MtsPicServiceImpl implements IMtsPicService {
    private static final Logger log = LoggerFactory.getLogger(MtsPicServiceImpl.class);

    @Autowired
    private IAlarmProcessService alarmProcessService;

    @Autowired
    private MtsTenantCache tenantCache;

    /**
     * Returns an empty list, never null, for a null or empty detection list; otherwise one tag per
     * object in input order.
     */
    private List<TagDto> getTags(List<DetectedObj> detectedObjList, int height, int width){
        //标签框
        List<TagDto> tagList = Lists.newArrayList();
        if(!CollectionUtils.isEmpty(detectedObjList)) {
            for (DetectedObj detectedObj : detectedObjList) {
                TagDto tag = new TagDto();
                tag.setSignId(detectedObj.getLabelId());
                tag.setBox(getBoxArray(detectedObj.getBox(), height, width));
                tagList.add(tag);
            }
        }
        return tagList;
    }

    /**
     * Box values are multiplied by the image size, giving [x1, y1, x2, y2] truncated toward zero.
     * Example: left 0.25 and width 0.5 on a 640-wide image give x1 160 and x2 480.
     */
    private int[] getBoxArray(Box box, int height, int width) {
        int[] intArr = new int[4];
        intArr[0] = (int)(box.getLeft() * width);
        intArr[1] = (int)(box.getTop() * height);
        intArr[2] = (int)((box.getLeft() + box.getWidth()) * width);
        intArr[3] = (int)((box.getTop() + box.getHeight()) * height);
        return intArr;
    }

    @Override
    public void saveMonitor(VedioConfigDto configDto, AreaDto areaDto, ModelConfigDto modelConfig,
        String sign, String signCode, String signId, String fileId, String originFileId,
        long time, float confidence, List<InfoDto> info, List<DetectedObj> detectedObjList,
        int height, int width) throws Exception {

        MonitorDto monitor = new MonitorDto();
        // Renames the caller's own AreaDto, so the new name stays on that object after this call.
        if("all".equals(areaDto.getAreaType())){
            areaDto.setAreaName("全区域");
        }
        monitor.setAreaId(areaDto.getId());
        monitor.setAreaName(areaDto.getAreaName());

        monitor.setChannelId(configDto.getVideoChannelId());
        monitor.setChannelName(configDto.getChannelName());
        monitor.setChannelNo(configDto.getChannelCode());
        monitor.setDeviceId(configDto.getVideoDeviceId());
        monitor.setDeviceName(configDto.getVideoDeviceName());
        monitor.setFileId(fileId);
        monitor.setOriFileId(originFileId);
        monitor.setTenantId(configDto.getTenantId());
        monitor.setTenantName(configDto.getTenantName());
        monitor.setTime(time);
        monitor.setModelId(modelConfig.getModelId());
        monitor.setModelCode(modelConfig.getModelCode());
        monitor.setModelName(modelConfig.getModelName());
        monitor.setResultSignId(signId);
        monitor.setResult(sign);
        monitor.setResultCode(signCode);
        monitor.setConfidence(confidence);
        // Replaces the tenant name set from the config; it ends up null when the cache has no
        // tenant for this id.
        TenantDto tenantDto = tenantCache.getById(monitor.getTenantId());
        monitor.setTenantName(tenantDto == null ? null : tenantDto.getName());
        monitor.setInfo(info);

        // Unlike createMonitorDto, this record carries no height or width; they travel only as
        // arguments.
        alarmProcessService.processAlarm(monitor, height, width, getTags(detectedObjList, height, width));
    }

    @Override
    public void processLowConfidence(int type, VedioConfigDto configDto, ModelConfigDto modelConfig, String label, String orifileId, long time, float score, List<DetectedObj> detectedObjList, int height, int width) throws Exception {
        MonitorDto pic = createMonitorDto(configDto, modelConfig, label, orifileId, time, score, detectedObjList, height, width);
        alarmProcessService.processLowConfidence(pic, height, width, getTags(detectedObjList, height, width));
    }

    @Override
    public void savePic(int code, VedioConfigDto videoConfigDto, ModelConfigDto modelConfig, String label, String orifileId, long time, float score, List<DetectedObj> detectedObjList, int height, int width) throws Exception {
        MonitorDto pic = createMonitorDto(videoConfigDto, modelConfig, label, orifileId, time, score, detectedObjList, height, width);
        alarmProcessService.savePic(pic, code, height, width, getTags(detectedObjList, height, width));
    }

    private MonitorDto createMonitorDto(VedioConfigDto configDto, ModelConfigDto modelConfig, String label, String orifileId, long time, float score, List<DetectedObj> detectedObjList, int height, int width) {
        MonitorDto pic = new MonitorDto();

        pic.setChannelId(configDto.getVideoChannelId());
        pic.setChannelName(configDto.getChannelName());
        pic.setChannelNo(configDto.getChannelCode());
        pic.setDeviceId(configDto.getVideoDeviceId());
        pic.setDeviceName(configDto.getVideoDeviceName());
        // Both file ids receive the original file id.
        pic.setFileId(orifileId);
        pic.setOriFileId(orifileId);
        // Only the first detected object's label becomes the result sign id; with no detections it
        // stays unset.
        if(!CollectionUtils.isEmpty(detectedObjList)) {
            pic.setResultSignId(detectedObjList.get(0).getLabelId());
        }
        pic.setTenantId(configDto.getTenantId());
        pic.setTenantName(configDto.getTenantName());
        pic.setTime(time);
        pic.setHeight(height);
        pic.setWidth(width);
        TenantDto tenantDto = tenantCache.getById(pic.getTenantId());
        pic.setTenantName(tenantDto == null ? null : tenantDto.getName());
        // Without a model config the model fields stay unset; without a label the score is dropped
        // too, even when one is given.
        if(modelConfig != null){
            pic.setModelId(modelConfig.getModelId());
            pic.setModelName(modelConfig.getModelName());
            if(label != null){
                pic.setResult(label);
                pic.setConfidence(score);
            }
        }

        return pic;
    }


}
