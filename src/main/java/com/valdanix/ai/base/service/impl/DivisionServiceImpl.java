/*
 * Collects the violation ids configured in division handlers. It finds the handler type whose code
 * maps to HandlerTypeEnum.division, loads that type's handlers either all together or only for the
 * tree bound to one channel, and gathers violation ids from the detection areas in each handler's
 * ImageDivisionConfig JSON. A missing type or tree gives an empty set.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import com.valdanix.ai.base.cache.HandlerTypeCache;
import com.valdanix.ai.base.service.IDivisionService;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.HandlerTreeDto;
import com.valdanix.ai.commons.dto.HandlerTypeDto;
import com.valdanix.ai.commons.dto.handler.config.ImageDivisionConfig;
import com.valdanix.ai.commons.enums.HandlerTypeEnum;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 与分割有关的业务服务类
 *
 */
@Service
public class DivisionServiceImpl implements IDivisionService {

    @Autowired
    private HandlerTypeCache handlerTypeCache;

    @Autowired
    private HandlerTreeServiceImpl handlerTreeService;

    @Autowired
    private HandlerServiceImpl handlerService;

    /**
     * 获取所有违规行为
     * @return
     * @throws Exception
     */
    @Override
    public Set<String> getAllViolation() throws Exception {
        HandlerTypeDto handlerTypeDto = getDivisionHandlerType();
        if (handlerTypeDto == null) {
            return Collections.emptySet();
        }
        List<HandlerDto> handlerDtoList = handlerService.findByHandlerTypeId(handlerTypeDto.getId());
        return getViolation(handlerDtoList);
    }

    private HandlerTypeDto getDivisionHandlerType() {
        // HandlerTypeEnum.valueOf throws IllegalArgumentException for a code that is not an enum
        // name, which ends the whole lookup; only the first division type found is used.
        return handlerTypeCache.getAll().stream()
                .filter(t -> HandlerTypeEnum.valueOf(t.getCode()) == HandlerTypeEnum.division)
                .findFirst().orElse(null);
    }

    /**
     * Handlers with no tree id or config, with a tree that no longer resolves, or with no area map
     * are skipped; an exception on one handler is printed and the others still run.
     */
    private Set<String> getViolation(List<HandlerDto> handlerDtoList) {
        Set<String> set = Sets.newHashSet();
        handlerDtoList.stream().forEach(divisionHandler -> {
            try {
                if (StringUtils.isEmpty(divisionHandler.getTreeId()) || StringUtils.isEmpty(divisionHandler.getConfigJson())) {
                    return;
                }
                // The tree is looked up only to confirm it exists; its content is not used.
                HandlerTreeDto handlerTreeDto = handlerTreeService.findById(divisionHandler.getTreeId());
                if (handlerTreeDto == null) {
                    return;
                }
                ImageDivisionConfig config = JSON.parseObject(divisionHandler.getConfigJson(), ImageDivisionConfig.class);
                if (config.getAreaMap() == null) {
                    return;
                }
                // Only DETECTION areas that carry a violation list count; ids are merged into one
                // set, so an id repeated across areas or handlers appears once.
                config.getAreaMap().values().stream()
                        .filter(area -> ImageDivisionConfig.DivisionTypeEnum.DETECTION.getCode() == area.getType() && area.getViolationIds() != null)
                        .forEach(area -> {
                            area.getViolationIds().forEach(violationId -> set.add(violationId));
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return set;
    }


    /**
     * 根据通道id获取违规行为
     * @param channelId
     * @return
     * @throws Exception
     */
    @Override
    public Set<String> getViolationByChannelId(String channelId) throws Exception {
        // Same type lookup as getAllViolation, but handlers are narrowed to the channel's tree and
        // this division type.
        HandlerTypeDto handlerTypeDto = getDivisionHandlerType();
        if (handlerTypeDto == null) {
            return Collections.emptySet();
        }
        HandlerTreeDto handlerTreeDto = handlerTreeService.findByChannelId(channelId);
        // A channel with no bound tree gives an empty set.
        if (handlerTreeDto == null) {
            return Collections.emptySet();
        }
        List<HandlerDto> handlerDtoList = handlerService.findByTreeIdAndHandlerTypeId(handlerTreeDto.getId(), handlerTypeDto.getId());
        return getViolation(handlerDtoList);
    }

}
