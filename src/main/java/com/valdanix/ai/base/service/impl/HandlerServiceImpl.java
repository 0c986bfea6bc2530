/*
 * Manages handler records, the nodes of a handler tree. It reads them through the repository, or
 * through a paged query on the handler table, and converts them to HandlerDto. Only the
 * single-record read and the paged read fill in the handler type, taken from HandlerTypeCache.
 * Writes copy the editable fields from a DTO onto an entity and flush at once: save updates a
 * stored row when an id is given, while add always inserts. Deletion by id follows parentId links,
 * so a handler's descendants are removed before the handler itself.
 */
package com.valdanix.ai.base.service.impl;

import com.valdanix.ai.base.cache.HandlerTypeCache;
import com.valdanix.ai.base.dao.sql.IHandlerRepository;
import com.valdanix.ai.base.dao.sql.impl.JdbcRepository;
import com.valdanix.ai.base.model.sql.Handler;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.commons.dto.HandlerDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;

import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HandlerServiceImpl {
    @Autowired
    private JdbcRepository jdbcRepository;
    @Autowired
    private IHandlerRepository repository;

    @Autowired
    private HandlerTypeCache handlerTypeCache;


    public List<HandlerDto> findAll() throws Exception {
        List<Handler> list = repository.findAll();
        return BeanUtil.copy(list, HandlerDto.class);
    }


    /**
     * Page items come back without their handler type, so each one is looked up by handlerTypeId
     * in the cache afterwards. A null result or an empty page is returned as is, so callers must
     * allow for null.
     */
    public QueryResult<HandlerDto> find(QueryCondition queryCondition) {
        QueryResult<HandlerDto> qr = jdbcRepository.findPage("handler", queryCondition, HandlerDto.class);
        if (qr == null || CollectionUtils.isEmpty(qr.getItems())) {
            return qr;
        }
        for (HandlerDto item : qr.getItems()) {
            item.setHandlerType(handlerTypeCache.getById(item.getHandlerTypeId()));
        }
        return qr;
    }

    /**
     * Returns null when no row has this id. Otherwise the copied DTO gets the cached handler type
     * attached, which the list finders in this class do not do.
     */
    public HandlerDto findById(String id) throws Exception {
        Handler model = repository.findById(id).orElse(null);
        if (model == null) {
            return null;
        }
        HandlerDto dto = BeanUtil.copy(model, HandlerDto.class);
        dto.setHandlerType(handlerTypeCache.getById(dto.getHandlerTypeId()));
        return dto;
    }

    public List<HandlerDto> findByTreeId(String treeId) throws Exception {
        List<Handler> modelList = repository.findByTreeId(treeId);
        return BeanUtil.copy(modelList, HandlerDto.class);
    }

    /**
     * A blank id means a new record with a fresh UUID and a create time. Otherwise the stored row
     * is loaded and only its update time is set, so its createTime is kept.
     */
    public void save(HandlerDto dto) {
        Handler model = null;
        if (StringUtils.isBlank(dto.getId())) {
            model = new Handler();
            model.setId(UUID.randomUUID().toString());
            model.setCreateTime(System.currentTimeMillis());
        } else {
            model = repository.findById(dto.getId()).orElse(null);
            model.setUpdateTime(System.currentTimeMillis());
        }

        //修改字段
        model.setTreeId(dto.getTreeId());
        // Like the tree id above, every editable field is copied as is, so a null in the DTO
        // clears the stored value.
        model.setParentId(dto.getParentId());
        model.setHandlerTypeId(dto.getHandlerTypeId());
        model.setName(dto.getName());
        model.setAlgorithmId(dto.getAlgorithmId());
        model.setPictureClassId(dto.getPictureClassId());
        model.setConfigJson(dto.getConfigJson());

        repository.saveAndFlush(model);
    }

    public List<HandlerDto> findByPictureClassId(String pictureClassId) throws Exception {
        List<Handler> list = repository.findByPictureClassId(pictureClassId);
        return BeanUtil.copy(list, HandlerDto.class);
    }

    public List<HandlerDto> findByHandlerTypeId(String handlerTypeId) throws Exception {
        List<Handler> list = repository.findByHandlerTypeId(handlerTypeId);
        return BeanUtil.copy(list, HandlerDto.class);
    }

    /**
     * Removes every handler of the tree in one batch without following parent links; the tree
     * service calls this before removing the tree row.
     */
    public void deleteByTreeId(String treeId) {
        List<Handler> modelList = repository.findByTreeId(treeId);
        repository.deleteAll(modelList);
    }

    /**
     * Unlike save, this always inserts. A non-blank id from the DTO is kept as the primary key,
     * which lets a caller choose ids in advance; only a blank id is replaced with a UUID. Returns
     * the entity as saved.
     */
    public Handler add(HandlerDto dto) {
        Handler model = new Handler();
        //添加字段
        model.setId(dto.getId());
        if (StringUtils.isBlank(model.getId())) {
            model.setId(UUID.randomUUID().toString());
        }
        model.setCreateTime(System.currentTimeMillis());

        //添加字段
        model.setTreeId(dto.getTreeId());
        model.setParentId(dto.getParentId());
        model.setHandlerTypeId(dto.getHandlerTypeId());
        model.setName(dto.getName());
        model.setAlgorithmId(dto.getAlgorithmId());
        model.setPictureClassId(dto.getPictureClassId());
        model.setConfigJson(dto.getConfigJson());

        return repository.saveAndFlush(model);
    }


    /**
     * Depth-first: children found by parentId are deleted recursively before this id. For example,
     * a chain root -> A -> B is removed in the order B, A, root. An id with no children goes
     * straight to deleteById.
     */
    public void delete(String id) {
        //如果有子节点，先删除子节点
        List<Handler> childList = repository.findByParentId(id);
        if(CollectionUtils.isNotEmpty(childList)){
            for(Handler child: childList){
                delete(child.getId());
            }
        }
        //删除自己
        repository.deleteById(id);
    }

    /**
     * Each id is deleted together with its descendants, in list order.
     */
    public void delete(List<String> idList){
        for(String id: idList){
            delete(id);
        }
    }

    public List<HandlerDto> findByTreeIdAndHandlerTypeId(String treeId, String handlerTypeId) throws Exception {
        List<Handler> list = repository.findByTreeIdAndHandlerTypeId(treeId, handlerTypeId);
        return BeanUtil.copy(list, HandlerDto.class);
    }
}
