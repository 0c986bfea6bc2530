/*
 * Manages handler trees, each tied to a channel, and works on the handlers inside them through
 * HandlerServiceImpl. Reads go through the repository or a paged query on the handler_tree table,
 * and writes copy code, name and channel id onto the entity. Deleting a tree first removes all its
 * handlers, then the tree row. generateInstance clones a template tree for a channel: it inserts a
 * copy of the tree under a new id, then copies every template handler with a fresh id. Parent
 * links are remapped so the copy keeps the template's shape.
 */
package com.valdanix.ai.base.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.ai.base.dao.sql.IHandlerTreeRepository;
import com.valdanix.ai.base.dao.sql.impl.JdbcRepository;
import com.valdanix.ai.base.model.sql.HandlerTree;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.HandlerTreeDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.exception.VortexException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandlerTreeServiceImpl {
    @Autowired
    private JdbcRepository jdbcRepository;
    @Autowired
    private IHandlerTreeRepository repository;

    @Autowired
    private HandlerServiceImpl handlerService;


    public void save(HandlerTree tree) {
        repository.save(tree);
    }

    /**
     * A blank id means an insert with a new UUID and create time, and the generated id is written
     * back into the DTO so the caller can read it. Otherwise the stored tree is loaded and stamped
     * with an update time.
     */
    public void save(HandlerTreeDto dto) {
        HandlerTree model = null;
        if (StringUtils.isBlank(dto.getId())) {
            model = new HandlerTree();
            model.setId(UUID.randomUUID().toString());
            model.setCreateTime(System.currentTimeMillis());
            dto.setId(model.getId());
        } else {
            model = repository.findById(dto.getId()).orElse(null);
            model.setUpdateTime(System.currentTimeMillis());
        }

        //编辑字段
        model.setCode(dto.getCode());
        model.setName(dto.getName());
        model.setChannelId(dto.getChannelId());

        repository.saveAndFlush(model);
    }

    /**
     * Always inserts, keeping a non-blank DTO id as the key; generateInstance relies on this to
     * store the clone under the id it chose.
     */
    private void add(HandlerTreeDto dto) {
        HandlerTree model = new HandlerTree();
        //添加字段
        model.setId(dto.getId());
        if (StringUtils.isBlank(model.getId())) {
            model.setId(UUID.randomUUID().toString());
        }
        model.setCreateTime(System.currentTimeMillis());
        //添加字段
        model.setCode(dto.getCode());
        model.setName(dto.getName());
        model.setChannelId(dto.getChannelId());

        repository.saveAndFlush(model);
    }


    public QueryResult<HandlerTreeDto> find(QueryCondition queryCondition) {
        return jdbcRepository.findPage("handler_tree", queryCondition, HandlerTreeDto.class);
    }

    public HandlerTreeDto findById(String treeId) throws Exception {
        HandlerTree model = repository.findById(treeId).orElse(null);
        return BeanUtil.copy(model, HandlerTreeDto.class);
    }

    /**
     * Fails with IllegalArgumentException on a null or empty list. For each id, the tree's
     * handlers are removed first, then the tree row.
     */
    public void delete(List<String> idList) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(idList), "idList不允许为空");
        for (String id : idList) {
            handlerService.deleteByTreeId(id);
            repository.deleteById(id);
        }
    }

    /**
     * Looks up the single tree for the channel, removes its handlers, then deletes the tree
     * itself.
     */
    public void deleteByChannelId(String channelId) {
        HandlerTree model = repository.findByChannelId(channelId);
        if (model == null) {
            return;
        }
        handlerService.deleteByTreeId(model.getId());
        repository.delete(model);
    }

    public HandlerTreeDto findByChannelId(String channelId) throws Exception {
        HandlerTree model = repository.findByChannelId(channelId);
        return BeanUtil.copy(model, HandlerTreeDto.class);
    }

    /**
     * Example: template handlers T1 (parent "-1") and T2 (parent T1) become N1 (parent "-1") and
     * N2 (parent N1) in the new tree, where N1 and N2 are new UUIDs.
     */
    public HandlerTreeDto generateInstance(String channelId, String treeTemplateId) throws Exception {
        HandlerTreeDto templateTree = findById(treeTemplateId);
        if(templateTree == null){
            throw new VortexException("树模板记录不存在");
        }
        //生成树
        String treeId = UUID.randomUUID().toString();
        // The template DTO is reused as the new tree. Only its id and channel change while code
        // and name are kept, and it is returned to the caller carrying the new id.
        templateTree.setId(treeId);
        templateTree.setChannelId(channelId);
        add(templateTree);

        //copy节点
        List<HandlerDto> handlerDtoList = handlerService.findByTreeId(treeTemplateId);
        // The old-to-new id map is built in a full first pass, so a child can be remapped even
        // when it is listed before its parent.
        Map<String, String> idMap = Maps.newHashMap();
        for(HandlerDto handlerDto: handlerDtoList){
            idMap.put(handlerDto.getId(), UUID.randomUUID().toString());
        }

        for(HandlerDto handlerDto: handlerDtoList){
            handlerDto.setId(idMap.get(handlerDto.getId()));
            handlerDto.setTreeId(treeId);
            // Blank parent ids and the value "-1" are copied unchanged. Any other parent id is
            // swapped for its mapped new id, and a parent that is not in this tree maps to null.
            if(StringUtils.isNotBlank(handlerDto.getParentId()) && ! "-1".equals(handlerDto.getParentId())){
                handlerDto.setParentId(idMap.get(handlerDto.getParentId()));
            }
            // add keeps the preset id, which is why the map must be complete before any handler is
            // inserted.
            handlerService.add(handlerDto);
        }

        return templateTree;
    }

    /**
     * Returns null, not an empty list, when there are no trees.
     */
    public List<HandlerTreeDto> findAll() throws Exception {
        List<HandlerTree> list = repository.findAll();
        if(CollectionUtils.isEmpty(list)){
            return null;
        }
        return BeanUtil.copy(list, HandlerTreeDto.class);
    }

    /**
     * 全部处理树实例(有通道的树, 不含模板); 没有时为空列表
     */
    public List<HandlerTreeDto> findAllInstance() throws Exception {
        List<HandlerTreeDto> list = findAll();
        if (list == null) {
            return Lists.newArrayList();
        }
        return list.stream().filter(t -> StringUtils.isNotBlank(t.getChannelId())).collect(Collectors.toList());
    }
}
