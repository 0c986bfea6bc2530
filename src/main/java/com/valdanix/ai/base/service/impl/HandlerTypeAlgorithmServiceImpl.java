/*
 * Maintains the algorithm list attached to handler types through HandlerTypeServiceImpl, which
 * stores the list as JSON on the type row.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.HandlerTypeDto;
import com.valdanix.ai.commons.exception.VortexException;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandlerTypeAlgorithmServiceImpl {
    @Autowired
    private HandlerServiceImpl handlerService;
    @Autowired
    private HandlerTypeServiceImpl handlerTypeService;

    /**
     * Loads the full stored type and replaces only its algorithm list, so code and name stay as
     * stored. A blank id fails with IllegalArgumentException.
     */
    public void save(HandlerTypeDto dto) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(dto.getId()), "处理器类型记录Id不允许为空");
        HandlerTypeDto fullDto = handlerTypeService.findById(dto.getId());
        Preconditions.checkArgument(fullDto != null, "处理器类型记录不存在");
        fullDto.setAlgorithmList(dto.getAlgorithmList());
        handlerTypeService.save(fullDto);
    }

    /**
     * Works in two passes. First every id is checked, and all types still used by some handler are
     * collected. Only if none are in use is each type's algorithm list cleared, so either all
     * lists are cleared or none are. The type rows themselves are kept.
     */
    public void delete(List<String> handlerTypeIdList) throws Exception {
        Set<String> errIdSet = Sets.newHashSet();
        for(String handlerTypeId: handlerTypeIdList){
            List<HandlerDto> list = handlerService.findByHandlerTypeId(handlerTypeId);
            if(CollectionUtils.isEmpty(list)){
                continue;
            }
            errIdSet.add(handlerTypeId);
        }
        if(CollectionUtils.isNotEmpty(errIdSet)){
            throw new VortexException("删除失败. 以下处理器类型正被使用: " + JSON.toJSONString(errIdSet));
        }

        for(String handlerTypeId: handlerTypeIdList){
            HandlerTypeDto handlerTypeDto = handlerTypeService.findById(handlerTypeId);
            handlerTypeDto.setAlgorithmList(null);
            handlerTypeService.save(handlerTypeDto);
        }
    }


}
