/*
 * Turns detection results for a video channel into stored alarm records. uploadMonitor and
 * uploadLowConfidence first fill the MonitorDto from the channel's video config, the tenant cache
 * and the model tables, then build pixel-space tags from the detected objects. processAlarm saves
 * a Monitor, saves the picture with its tags and publishes the DTO to two queues;
 * processLowConfidence only saves the picture. Enrichment has to run before getTag, because getTag
 * matches object classes against the model id that informationPerfect sets.
 */
package com.valdanix.ai.base.service.impl;

import com.google.common.collect.Lists;
import com.valdanix.ai.base.cache.TenantCache;
import com.valdanix.ai.base.dao.mongo.BaseMonitorRepository;
import com.valdanix.ai.base.dao.mongo.BasePicRepository;
import com.valdanix.ai.base.dao.mongo.BaseTagRepository;
import com.valdanix.ai.base.dao.sql.IModelResposity;
import com.valdanix.ai.base.dao.sql.IModelSignResposity;
import com.valdanix.ai.base.model.mongo.Monitor;
import com.valdanix.ai.base.model.mongo.Pic;
import com.valdanix.ai.base.model.mongo.Tag;
import com.valdanix.ai.base.model.sql.Model;
import com.valdanix.ai.base.model.sql.ModelSign;
import com.valdanix.ai.base.service.IAlarmProcessService;
import com.valdanix.ai.base.service.IPublishService;
import com.valdanix.ai.base.service.IVideoConfigService;
import com.valdanix.ai.commons.constants.PicTypeEnum;
import com.valdanix.ai.commons.dto.AreaDto;
import com.valdanix.ai.commons.dto.InfoDto;
import com.valdanix.ai.commons.dto.MonitorDto;
import com.valdanix.ai.commons.dto.ObjectDto;
import com.valdanix.ai.commons.dto.TagDto;
import com.valdanix.ai.commons.dto.TenantDto;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.exception.VortexException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 监控服务类
 */
@Service
public class AlarmProcessServiceImpl implements IAlarmProcessService {

    private static final Logger log = LoggerFactory.getLogger(AlarmProcessServiceImpl.class);

    @Autowired
    private IPublishService publishService;

    @Autowired
    private BaseMonitorRepository monitorRepository;

    @Autowired
    private BasePicRepository picRepository;

    @Autowired
    private BaseTagRepository tagRepository;

    @Autowired
    private IModelResposity modelResposity;

    @Autowired
    private IModelSignResposity modelSignResposity;

    @Autowired
    private IVideoConfigService vedioConfigService;

    @Autowired
    private TenantCache tenantCache;

    @Override
    public void processAlarm(MonitorDto monitorDto, int height, int width, List<TagDto> tags) {
        Monitor monitor = new Monitor();
        // copyProperties copies same-named properties from the DTO; the deleted flag and
        // timestamps set after it override whatever was copied.
        BeanUtils.copyProperties(monitorDto, monitor);
        monitor.setDeleted(false);
        monitor.setUpdateTime(System.currentTimeMillis());
        monitor.setCreateTime(System.currentTimeMillis());
        monitorRepository.save(monitor);

        // The picture is stored as type SAVE; processLowConfidence makes the same call with
        // LOW_CONFIDENCE.
        savePic(monitorDto, PicTypeEnum.SAVE.getCode(), height, width, tags);

        // Published twice with the channel id: once to a model-specific name (model code X gives
        // "AI_ALARM_X", a null code gives "AI_ALARM_null") and once to the shared "AI_ALARM".
        publishService.pushToQueue(monitorDto, monitorDto.getChannelId(), "AI_ALARM_" + monitorDto.getModelCode());
        publishService.pushToQueue(monitorDto, monitorDto.getChannelId(), "AI_ALARM");
    }

    @Override
    public void processLowConfidence(MonitorDto monitorDto, int height, int width, List<TagDto> tags) {
        savePic(monitorDto, PicTypeEnum.LOW_CONFIDENCE.getCode(), height, width, tags);
    }

    @Override
    public void uploadMonitor(MonitorDto dto) {
        // Throws VortexException when the channel has no config, so nothing is saved or published
        // for an unknown channel.
        informationPerfect(dto);
        // Placed after informationPerfect because the model id it passes is the one resolved there
        // from the model code.
        List<TagDto> tags = getTag(dto.getInfo(), dto.getHeight(), dto.getWidth(), dto.getModelId());
        this.processAlarm(dto, dto.getHeight(), dto.getWidth(), tags);
    }

    /**
     * Builds one TagDto per detected object whose class key matches a ModelSign of the model;
     * unmatched objects are dropped, and a null or empty info list gives an empty list.
     */
    private List<TagDto> getTag(List<InfoDto> list, Integer height, Integer width, String modelId) {
        List<TagDto> tags = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(list)) {
            for (InfoDto infoDto : list) {
                if (!CollectionUtils.isEmpty(infoDto.getObjects())) {
                    for (ObjectDto objectDto : infoDto.getObjects()) {
                        TagDto tagDto = new TagDto();
                        List<ModelSign> modelSigns = modelSignResposity.findByModelIdAndKey(modelId, objectDto.getClasses());
                        if (CollectionUtils.isEmpty(modelSigns)) {
                            continue;
                        }
                        // When several signs share the key, the first one returned supplies id,
                        // key and name.
                        ModelSign modelSign = modelSigns.get(0);
                        tagDto.setSignId(modelSign.getId());
                        tagDto.setSignKey(modelSign.getKey());
                        tagDto.setSignName(modelSign.getVal());

                        // 相对坐标 (x, y, w, h) 换算为像素坐标 (x1, y1, x2, y2)
                        double[] dbox = objectDto.getBox();
                        int[] box = new int[4];
                        // Example: box (0.25, 0.5, 0.5, 0.25) on a 1920x1080 frame gives x1=480,
                        // y1=540, x2=1440, y2=810; the int casts truncate toward zero.
                        box[0] = (int) (dbox[0] * width);
                        box[1] = (int) (dbox[1] * height);
                        box[2] = (int) ((dbox[0] + dbox[2]) * width);
                        box[3] = (int) ((dbox[1] + dbox[3]) * height);
                        tagDto.setBox(box);
                        tags.add(tagDto);
                    }
                }
            }
        }

        return tags;
    }

    @Override
    public void uploadLowConfidence(MonitorDto dto) {
        // Same enrichment and tagging as uploadMonitor, but only the picture is stored, as
        // LOW_CONFIDENCE, with no Monitor record and no queue push.
        informationPerfect(dto);
        List<TagDto> tags = getTag(dto.getInfo(), dto.getHeight(), dto.getWidth(), dto.getModelId());
        this.processLowConfidence(dto, dto.getHeight(), dto.getWidth(), tags);
    }

    @Override
    public void savePic(MonitorDto monitorDto, int type, int height, int width, List<TagDto> tags) {
        Pic pic = new Pic();
        BeanUtils.copyProperties(monitorDto, pic);
        pic.setType(type);
        pic.setUpdateTime(System.currentTimeMillis());
        // The file id comes from the DTO's oriFileId, set explicitly after the property copy.
        pic.setFileId(monitorDto.getOriFileId());
        pic.setCreateTime(System.currentTimeMillis());
        pic.setHeight(height);
        pic.setWidth(width);
        pic.setDeleted(false);
        // The saved entity is kept so its id can link the tags.
        pic = picRepository.save(pic);
        // Tag failures are logged and swallowed: the picture stays saved even if no tag is, and
        // the caller sees success.
        try {
            saveTags(pic.getId(), tags);
        } catch (Exception e) {
            log.error("保存标签失败", e);
        }
    }

    /**
     * Each tag is copied from its DTO and pointed at the picture id; all are written in one
     * saveAll, and a null or empty list writes nothing.
     */
    private void saveTags(String picId, List<TagDto> tags) {
        if (!CollectionUtils.isEmpty(tags)) {
            List<Tag> tagList = Lists.newArrayList();
            for (TagDto tagDto : tags) {
                Tag tag = new Tag();
                BeanUtils.copyProperties(tagDto, tag);
                tag.setPicId(picId);
                tagList.add(tag);
            }
            tagRepository.saveAll(tagList);
        }
    }

    /**
     * 信息完善
     * @param dto
     */
    private void informationPerfect(MonitorDto dto) {
        // The config is found by channel number; the channel id stored on the DTO is then taken
        // from this config.
        VedioConfigDto vedioConfigDto = vedioConfigService.getByChannel(dto.getChannelNo());
        if (vedioConfigDto == null) {
            log.error("no config, channelCode [{}]", dto.getChannelNo());
            throw new VortexException("channelCode 不存在");
        }

        //区域信息
        if (dto.getAreaId() != null) {
            List<AreaDto> areaDtos = vedioConfigDto.getAiVideoAreaDtos();
            for (AreaDto areaDto : areaDtos) {
                if (areaDto.getId().equals(dto.getAreaId())) {
                    if ("all".equals(areaDto.getAreaType())) {
                        dto.setAreaName("全区域");
                    } else {
                        dto.setAreaName(areaDto.getAreaName());
                    }
                    break;
                }
            }
        }

        dto.setTenantId(vedioConfigDto.getTenantId());
        TenantDto tenantDto = tenantCache.getById(vedioConfigDto.getTenantId());
        // A tenant missing from the cache leaves tenantName null instead of failing.
        dto.setTenantName(tenantDto == null ? null : tenantDto.getName());
        dto.setChannelId(vedioConfigDto.getVideoChannelId());
        dto.setChannelName(vedioConfigDto.getChannelName());
        dto.setDeviceId(vedioConfigDto.getVideoDeviceId());
        dto.setDeviceName(vedioConfigDto.getVideoDeviceName());

        //模型信息
        Model model = modelResposity.findByModelCode(dto.getModelCode());
        if (model != null) {
            dto.setModelId(model.getId());
            dto.setModelName(model.getModelName());
        }

        //标签
        List<ModelSign> modelSigns = modelSignResposity.findByModelIdAndKey(dto.getModelId(), dto.getResultCode());
        if (modelSigns != null && modelSigns.size() > 0) {
            ModelSign modelSign = modelSigns.get(0);
            dto.setResultSignId(modelSign.getId());
            dto.setResult(modelSign.getVal());
        }
    }
}
