/*
 * Manages AI model records and their sign (label) lists in a SQL store, and turns them into DTOs
 * for callers. save validates a detail DTO, rewrites upload-mode URLs to the configured download
 * base, and then routes to add or update depending on whether an id is present. update reconciles
 * the incoming sign list against the stored one: it inserts, merges or soft-deletes signs. Before
 * soft-deleting a sign or a model, it asks a remote video service through the loadAiVideo address
 * whether the item is still referenced. Reads go through modelResposity for paged queries and
 * modelBaseResposity for single lookups.
 */
package com.valdanix.ai.base.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valdanix.ai.base.config.AddressConfig;
import com.valdanix.ai.base.dao.sql.IModelResposity;
import com.valdanix.ai.base.dao.sql.IModelSignResposity;
import com.valdanix.ai.base.dao.sql.impl.ModelResposity;
import com.valdanix.ai.base.model.sql.Model;
import com.valdanix.ai.base.model.sql.ModelSign;
import com.valdanix.ai.base.service.IModelService;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.base.utils.CheckParamUtil;
import com.valdanix.ai.commons.constants.ModelTypeEnum;
import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.KeyValDto;
import com.valdanix.ai.commons.dto.ModelDetailDto;
import com.valdanix.ai.commons.dto.ModelDto;
import com.valdanix.ai.commons.dto.ModelSignDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class ModelServiceImpl implements IModelService {
    @Autowired
    private IModelResposity modelBaseResposity;

    @Autowired
    private ModelResposity modelResposity;

    @Autowired
    private IModelSignResposity modelSignResposity;

    @Autowired
    private AddressConfig addressConfig;

    /**
     * Both sets are built once when the class loads and are shared by every call; typeCodeSet is
     * the whitelist that checkModel tests modelType against.
     */
    private static Set<KeyValDto> types = ModelTypeEnum.getSet();

    private static Set<Integer> typeCodeSet = ModelTypeEnum.getTypeCodeSet();

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void save(ModelDetailDto detailDto) {
        // Validation runs before anything is copied, so a rejected DTO never reaches the
        // repositories.
        checkModel(detailDto);
        Model model = new Model();
        BeanUtils.copyProperties(detailDto, model);
        // Save mode 0 keeps only the last path segment of the given URL and puts the configured
        // download base in front of it, e.g. "x/y/m.pt" becomes downloadUrl + "m.pt"; any other
        // mode stores the URL as copied.
        if (detailDto.getModelSaveMode() == 0) {
            String[] strs = detailDto.getModelUrl().split("/");
            model.setModelUrl(addressConfig.getDownloadUrl() + strs[strs.length - 1]);
        }
        if (detailDto.getLabelSaveMode() == 0) {
            String[] strs = detailDto.getLabelUrl().split("/");
            model.setLabelUrl(addressConfig.getDownloadUrl() + strs[strs.length - 1]);
        }
        List<ModelSignDto> modelSignDtos = detailDto.getSignList();
        List<ModelSign> modelSigns = Lists.newLinkedList();
        for (ModelSignDto dto : modelSignDtos) {
            ModelSign modelSign = new ModelSign();
            BeanUtils.copyProperties(dto, modelSign);
            modelSigns.add(modelSign);
        }
        // A null id means a new model, and any other id means an edit of a stored one, so callers
        // signal the intent through the id alone.
        if (model.getId() == null) {
            add(model, modelSigns);
        } else {
            update(model, modelSigns);
        }
    }

    private void checkModel(ModelDetailDto detailDto) {
        CheckParamUtil.isNotNull("模型名称", detailDto.getModelName());
        CheckParamUtil.isIn("模型类型", (int) detailDto.getModelType(), typeCodeSet);
        CheckParamUtil.isNotNull("应用场景", detailDto.getScene());
        CheckParamUtil.isNotNull("接口地址", detailDto.getApiAddress());
        CheckParamUtil.isGreaterThan("高", detailDto.getHeight(), 0);
        CheckParamUtil.isGreaterThan("宽", detailDto.getWidth(), 0);

    }

    /**
     * Code and name must both be unused by any stored model; either clash throws, and because save
     * rolls back on any exception, nothing is written.
     */
    private void add(Model model, List<ModelSign> modelSigns) {
        model.setCreateTime(System.currentTimeMillis());
        model.setUpdateTime(System.currentTimeMillis());
        model.setDeleted(false);
        if (modelBaseResposity.countByModelCode(model.getModelCode()) > 0) {
            throw new VortexException("模型编码重复");
        }
        if (modelBaseResposity.countByModelName(model.getModelName()) >0 ) {
            throw new VortexException("模型名称重复");
        }
        // The returned entity is kept because it carries the generated id that each sign needs as
        // its modelId.
        model = modelBaseResposity.save(model);
        for (ModelSign modelSign : modelSigns) {
            modelSign.setModelId(model.getId());
            modelSign.setCreateTime(System.currentTimeMillis());
            modelSign.setUpdateTime(System.currentTimeMillis());
            modelSign.setDeleted(false);
        }
        modelSignResposity.saveAll(modelSigns);
    }

    private void update(Model model, List<ModelSign> modelSigns) {
        // A missing model aborts the edit instead of creating a new one.
        Model oriModel = modelBaseResposity.findById(model.getId()).orElse(null);
        if (oriModel == null) {
            throw new VortexException("该模型不存在");
        }
        // Uniqueness is only re-checked when the value changed, so saving an unchanged code or
        // name does not trip over the model's own row.
        if (!model.getModelCode().equals(oriModel.getModelCode())) {
            if (modelBaseResposity.countByModelCode(model.getModelCode()) > 0) {
                throw new VortexException("模型编码重复");
            }
        }
        if (!model.getModelName().equals(oriModel.getModelName())) {
            if (modelBaseResposity.countByModelName(model.getModelName()) > 0) {
                throw new VortexException("模型名称重复");
            }
        }
        //判断md5是否一致
        if (model.getModelMd5() != null) {
            // The version stays the same only when both the checksum and the URL match the stored
            // ones; otherwise it goes up by one, e.g. stored version 3 becomes 4. When no checksum
            // is supplied, the version is left untouched.
            if (model.getModelMd5().equals(oriModel.getModelMd5()) && model.getModelUrl().equals(oriModel.getModelUrl())) {
                model.setModelVersion(oriModel.getModelVersion());
            } else {
                model.setModelVersion(oriModel.getModelVersion() + 1);
            }
        }
        if (model.getLabelMd5() != null) {
            if (model.getLabelMd5().equals(oriModel.getLabelMd5()) && model.getLabelUrl().equals(oriModel.getLabelUrl())) {
                model.setLabelVersion(oriModel.getLabelVersion());
            } else {
                model.setLabelVersion(oriModel.getLabelVersion() + 1);
            }
        }
        // The incoming values are merged into the loaded entity, and that entity is the one saved,
        // with a fresh updateTime.
        BeanUtil.copyPropertiesIgnoreNull(model, oriModel);
        oriModel.setUpdateTime(System.currentTimeMillis());
        modelBaseResposity.save(oriModel);
        List<ModelSign> oriModelSigns = modelSignResposity.findByModelId(model.getId());
        // Stored signs are indexed by id so incoming signs can be matched; whatever is still in
        // the map after the loop was left out of the request.
        Map<String, ModelSign> oriModelSignMap = Maps.newHashMap();
        for (ModelSign modelSign : oriModelSigns) {
            oriModelSignMap.put(modelSign.getId(), modelSign);
        }
        List<ModelSign> saveList = Lists.newLinkedList();
        for (ModelSign modelSign : modelSigns) {
            // Signs without an id are new and get the same bookkeeping fields as in add; signs
            // with an id are merged into their stored copy, which is then removed from the map.
            if (modelSign.getId() == null) {
                modelSign.setModelId(model.getId());
                modelSign.setCreateTime(System.currentTimeMillis());
                modelSign.setUpdateTime(System.currentTimeMillis());
                modelSign.setDeleted(false);
                saveList.add(modelSign);
            } else {
                ModelSign oriModelSign = oriModelSignMap.get(modelSign.getId());
                if (oriModelSign == null) {
                    throw new VortexException("标签不存在");
                }
                BeanUtil.copyPropertiesIgnoreNull(modelSign, oriModelSign);
                saveList.add(oriModelSign);
                oriModelSignMap.remove(modelSign.getId());
            }
        }
        modelSignResposity.saveAll(saveList);
        // Each leftover sign is soft-deleted only if the remote lookup returns result 0 and an
        // empty data array. A non-zero result or any reference throws, which rolls back the whole
        // save, including signs already written.
        for (Map.Entry<String, ModelSign> entry : oriModelSignMap.entrySet()) {
            ModelSign deleteModelSign = entry.getValue();
            deleteModelSign.setDeleted(true);
            deleteModelSign.setDeleteTime(System.currentTimeMillis());
            deleteModelSign.setUpdateTime(System.currentTimeMillis());
            JSONObject result = RestTemplateUtils.get(String.format(addressConfig.getLoadAiVideo(), "modelSignId=" + deleteModelSign.getId()));
            if (result.getInteger("result") != 0) {
                throw new VortexException("删除失败");
            }
            if (result.getJSONArray("data").size() > 0) {
                throw new VortexException("模型标签已使用，无法删除");
            }
            modelSignResposity.save(deleteModelSign);
        }


    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(List<String> ids) {
        // Every id is checked remotely before any change is made, so one model that is still in
        // use blocks the whole batch.
        for (String id : ids) {
            JSONObject result = RestTemplateUtils.get(String.format(addressConfig.getLoadAiVideo(), "modelId=" + id));
            if (result.getInteger("result") != 0) {
                throw new VortexException("删除失败");
            }
            if (result.getJSONArray("data").size() > 0) {
                throw new VortexException("模型已使用，无法删除");
            }
        }
        List<Model> modelList = modelBaseResposity.findAllById(ids);
        // Ids that match no stored model are skipped silently.
        if (CollectionUtils.isEmpty(modelList)) {
            return;
        }
        // Deletion is soft: rows are flagged and time-stamped but kept.
        for (Model model : modelList) {
            model.setDeleted(true);
            model.setDeleteTime(System.currentTimeMillis());
            model.setUpdateTime(System.currentTimeMillis());
        }
        modelBaseResposity.saveAll(modelList);
    }

    @Override
    @Transactional(readOnly = true)
    public QueryResult<ModelDto> find(QueryCondition queryCondition) {
        // Each entity on the page is copied to a DTO, and the readable type name is looked up from
        // its type code; the total count comes from the page, not from the size of the list.
        Page<Model> page = modelResposity.findPage(queryCondition);
        List<ModelDto> modelDtos = Lists.newLinkedList();
        for (Model model : page.getContent()) {
            ModelDto modelDto = new ModelDto();
            BeanUtils.copyProperties(model, modelDto);
            modelDto.setModelTypeName(ModelTypeEnum.getName(modelDto.getModelType()));
            modelDtos.add(modelDto);
        }
        return new QueryResult(modelDtos, page.getTotalElements());
    }



    @Override
    public Set<KeyValDto> getTypeList() {
        return types;
    }

    @Override
    @Transactional(readOnly = true)
    public ModelDetailDto findById(String id) {
        // An unknown id yields null rather than an exception.
        Model model = modelBaseResposity.findById(id).orElse(null);
        if (model == null) {
            return null;
        }
        ModelDetailDto modelDetailDto = new ModelDetailDto();
        BeanUtils.copyProperties(model, modelDetailDto);
        modelDetailDto.setModelTypeName(ModelTypeEnum.getName(model.getModelType()));
        List<ModelSign> modelSigns = modelSignResposity.findByModelId(model.getId());
        List<ModelSignDto> modelSignDtos = Lists.newLinkedList();
        for (ModelSign modelSign : modelSigns) {
            ModelSignDto modelSignDto = new ModelSignDto();
            BeanUtils.copyProperties(modelSign, modelSignDto);
            modelSignDtos.add(modelSignDto);
        }
        modelDetailDto.setSignList(modelSignDtos);
        return modelDetailDto;
    }

    @Override
    public Set<KeyValDto> getModelList(String modelName) {
        QueryCondition queryCondition = new QueryCondition();
        // The LIKE filter on modelName is added only for a non-empty name; otherwise the query
        // runs with no filter. Only the content of the returned page is turned into id/name pairs.
        if (!StringUtils.isEmpty(modelName)) {
            queryCondition.getFilterPropertyMap()
                    .add(new Condition("modelName", "LIKE", modelName));
        }
        Page<Model> page = modelResposity.findPage(queryCondition);
        Set<KeyValDto> keyValDtos = Sets.newHashSet();
        for (Model model : page.getContent()) {
            KeyValDto dto = new KeyValDto(model.getId(), model.getModelName());
            keyValDtos.add(dto);
        }
        return keyValDtos;
    }
}
