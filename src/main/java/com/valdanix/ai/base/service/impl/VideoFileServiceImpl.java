/*
 * Keeps video file records and drives their processing lifecycle. save checks the capture
 * interval, creates or updates the record, and rebuilds the handler tree instance whenever the
 * template id differs from the stored one. Status moves from ready to processing in startProcess
 * and to stopping in stopProcess. From there, setStopped moves it to stopped, and updateProcess
 * moves it to finished once a progress report for the current process version reaches rate 1.
 * findAll turns each record into a channel config, with process details taken from
 * VideoFileProcessServiceImpl by the record's current process version.
 */
package com.valdanix.ai.base.service.impl;

import com.google.common.collect.Lists;
import com.valdanix.ai.base.config.AddressConfig;
import com.valdanix.ai.base.dao.sql.IVideoFileRepository;
import com.valdanix.ai.base.dao.sql.impl.JdbcRepository;
import com.valdanix.ai.base.model.sql.VideoFile;
import com.valdanix.ai.base.model.sql.VideoFileProcess;
import com.valdanix.ai.base.utils.BeanUtil;
import com.valdanix.ai.base.utils.TimeUtils;
import com.valdanix.ai.commons.dto.HandlerTreeDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.dto.Result;
import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.commons.dto.VideoFileConfigDto;
import com.valdanix.ai.commons.dto.VideoFileDto;
import com.valdanix.ai.commons.dto.VideoFileProcessUpdateDto;
import com.valdanix.ai.commons.enums.CaptureIntervalTypeEnum;
import com.valdanix.ai.commons.enums.CaptureTypeEnum;
import com.valdanix.ai.commons.enums.VideoFileProcessStatusEnum;
import com.valdanix.ai.commons.exception.VortexException;
import com.valdanix.ai.mts.util.RestTemplateUtils;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class VideoFileServiceImpl {

    private static final Logger log = LoggerFactory.getLogger(VideoFileServiceImpl.class);

    @Autowired
    private AddressConfig addressConfig;

    @Autowired
    private IVideoFileRepository repository;

    @Autowired
    private JdbcRepository jdbcRepository;

    @Autowired
    private HandlerTreeServiceImpl treeService;

    @Autowired
    private VideoFileProcessServiceImpl processService;

    @Autowired
    private FileServiceImpl fileService;

    /**
     * The row count is copied from the query, but rows that fail translation are dropped, so the
     * items can be fewer than the rows the page returned.
     */
    public QueryResult<VideoFileDto> find(QueryCondition queryCondition) {

        QueryResult<VideoFile> qrModel = jdbcRepository.findPage("video_file", queryCondition, VideoFile.class);
        QueryResult<VideoFileDto> qrDto = new QueryResult<>();
        qrDto.setRowCount(qrModel.getRowCount());
        qrDto.setItems(translateAll(qrModel.getItems()));

        return qrDto;
    }

    /**
     * Ids are deleted one at a time in list order, so an exception ends the loop and later ids are
     * not attempted.
     */
    public void delete(List<String> idList) throws Exception {
        for (String id : idList) {
            repository.deleteById(id);
        }

    }

    public void save(VideoFileDto dto) throws Exception {
        // Enum.valueOf throws for a null or unknown name before any of these checks. The default
        // branch is reached only by enum constants other than time and frame.
        switch (CaptureIntervalTypeEnum.valueOf(dto.getCaptureIntervalType())) {
            case time:
                if (dto.getTimeInterval() == null || dto.getTimeInterval() <= 0) {
                    throw new VortexException("不支持的间隔时间[" + dto.getTimeInterval() + "]");
                }
                break;
            case frame:
                if (dto.getFrameInterval() == null || dto.getFrameInterval() <= 0) {
                    throw new VortexException("不支持的间隔帧数[" + dto.getFrameInterval() + "]");
                }
                break;
            default:
                throw new VortexException("不支持的抓拍间隔类型[" + dto.getCaptureIntervalType() + "]");
        }

        // Stays null for a new record, so the template comparison below always triggers tree
        // generation on create.
        String preHandlerTreeTemplateId = null;

        VideoFile model;
        // Update copies only the editable fields onto the stored row. Status, tenant, file path,
        // video code and process version stay as stored.
        if (StringUtils.isNotBlank(dto.getId())) {
            model = repository.findById(dto.getId()).orElse(null);
            if (model == null) {
                throw new VortexException("视频文件不存在");
            }
            preHandlerTreeTemplateId = model.getHandlerTreeTemplateId();

            model.setVideoName(dto.getVideoName());
            model.setCaptureIntervalType(dto.getCaptureIntervalType());
            model.setFrameInterval(dto.getFrameInterval());
            model.setTimeInterval(dto.getTimeInterval());
            model.setHandlerTreeTemplateId(dto.getHandlerTreeTemplateId());
            model.setUpdateTime(System.currentTimeMillis());
        } else {
            // On create, the tenant is fetched only when the DTO carries none, and the status
            // starts at ready.
            model = translateToModel(dto);
            if (StringUtils.isBlank(model.getTenantId())) {
                // If the tenant lookup fails, getTenantId throws and nothing is saved.
                model.setTenantId(getTenantId());
            }
            model.setNeedClose(false);
            model.setProcessStatus(VideoFileProcessStatusEnum.ready.name());
            model.setCreateTime(System.currentTimeMillis());
            model.setCreateDate(TimeUtils.formatYMDTime(model.getCreateTime()));
            // The video code is the current local time as 14 digits to the second, and
            // transferToConfig uses it as both channel name and code.
            model.setVideoCode(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            model.setFilePath(fileService.getFileUrl(dto.getFileId()));
        }
        // Saved before the tree is built because the tree instance is keyed by model.getId(). The
        // second save below stores the tree id and template name set afterwards.
        repository.save(model);

        // On update with an unchanged template id, the existing tree is kept and only the second
        // save runs. On create, or when the template changes, the old tree for this record is
        // deleted and a new one is generated.
        if (!dto.getHandlerTreeTemplateId().equals(preHandlerTreeTemplateId)) {
            // 生成处理树实例

            HandlerTreeDto handlerTreeDto = treeService.findByChannelId(model.getId());
            if (handlerTreeDto != null) {
                // 删除历史的处理链
                treeService.delete(Collections.singletonList(handlerTreeDto.getId()));
            }

            // Both branches have already set the model's template id from the DTO, so this uses
            // the new template.
            handlerTreeDto = treeService.generateInstance(model.getId(), model.getHandlerTreeTemplateId());
            model.setHandlerTreeId(handlerTreeDto.getId());

            HandlerTreeDto handlerTreeTemplate = treeService.findById(dto.getHandlerTreeTemplateId());
            model.setHandlerTreeTemplateName(handlerTreeTemplate.getName());
        }
        repository.save(model);
    }

    /**
     * Asks the configured endpoint for a tenant id. Any failure, including a null body or rc other
     * than 0, is printed and thrown as a VortexException.
     */
    private String getTenantId() {
        try {
            long startTime = System.currentTimeMillis();
            String url = addressConfig.getGetTenantId();
            ParameterizedTypeReference<Result<String>> ptr = new ParameterizedTypeReference<Result<String>>() {
            };
            Result<String> body = invokeHttpGet(url, ptr);

            if (body == null) {
                throw new Exception("getTenantId, response is null");
            }
            // A non-zero rc counts as failure, and the server's err text becomes the message of
            // the rethrown exception.
            if (body.getRc() != 0) {
                throw new Exception(body.getErr());
            }
            log.info("getTenantId[{}], cost {}", url, System.currentTimeMillis() - startTime);
            return body.getRet();
        } catch (Exception e) {
            e.printStackTrace();
            throw new VortexException("获取租户失败: " + e.getMessage());
        }
    }

    private <T> T invokeHttpGet(String url, ParameterizedTypeReference<T> ptr) {
        return invokeHttp(url, HttpMethod.GET, null, ptr);
    }

    /**
     * The payload, null for GET, is wrapped with no headers. Only the response body is returned
     * and the status code is not inspected here.
     */
    private <T> T invokeHttp(String url, HttpMethod method, Object data, ParameterizedTypeReference<T> ptr) {
        HttpEntity<Object> formEntity = new HttpEntity<>(data);
        ResponseEntity<T> responseEntity = RestTemplateUtils.getInstance().exchange(url, method, formEntity, ptr);
        return responseEntity.getBody();
    }


    public VideoFileDto findById(String id) throws Exception {
        VideoFile model = repository.findById(id).orElse(null);
        return translateToDto(model);
    }

    private VideoFile translateToModel(VideoFileDto dto) throws Exception {
        return BeanUtil.copy(dto, VideoFile.class);
    }

    /**
     * A stored status of stopping is reported as stopped. The stored row itself is not changed.
     */
    private VideoFileDto translateToDto(VideoFile model) throws Exception {
        VideoFileDto dto = BeanUtil.copy(model, VideoFileDto.class);
        if (VideoFileProcessStatusEnum.stopping.name().equals(model.getProcessStatus())) {
            dto.setProcessStatus(VideoFileProcessStatusEnum.stopped.name());
        }
        return dto;
    }

    /**
     * A null or empty input gives an empty list, and a model that fails to translate is printed
     * and skipped.
     */
    private List<VideoFileDto> translateAll(List<VideoFile> modelList) {
        List<VideoFileDto> dtoList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(modelList)) {
            for (VideoFile model : modelList) {
                try {
                    dtoList.add(translateToDto(model));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return dtoList;
    }

    /**
     * Every stored record is included whatever its status, and one failing conversion does not
     * stop the others.
     */
    public List<VedioConfigDto> findAll() {
        List<VideoFile> modelList = repository.findAll();

        List<VedioConfigDto> dtoList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(modelList)) {
            for (VideoFile model : modelList) {
                try {
                    dtoList.add(transferToConfig(model));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return dtoList;
    }

    /**
     * Capture type is always file, and the channel name and code are both the video code.
     */
    private VedioConfigDto transferToConfig(VideoFile model) throws Exception {
        VedioConfigDto config = new VedioConfigDto();
        config.setTenantId(model.getTenantId());
        config.setVideoChannelId(model.getId());
        config.setChannelName(model.getVideoCode());
        config.setChannelCode(model.getVideoCode());
        config.setCaptureType(CaptureTypeEnum.file.name());
        config.setHandlerTreeTemplateId(model.getHandlerTreeTemplateId());
        config.setHandlerTreeId(model.getHandlerTreeId());
        config.setNeedClose(model.isNeedClose());

        VideoFileConfigDto fileConfig = new VideoFileConfigDto();
        // With no process version (never started), or when the status is not processing or
        // stopping, fileConfig stays empty. needToProcess then returns false because its file path
        // is null.
        if (model.getProcessVersion() != null) {
            VideoFileProcess videoFileProcess = processService.findByProcessVersion(model.getId(), model.getProcessVersion());
            if ((VideoFileProcessStatusEnum.processing.name().equals(model.getProcessStatus())
                    || VideoFileProcessStatusEnum.stopping.name().equals(model.getProcessStatus()))
                    && videoFileProcess != null) {
                fileConfig.setFilePath(videoFileProcess.getFilePath());
                fileConfig.setCaptureIntervalType(videoFileProcess.getCaptureIntervalType());

                // The interval depends on the process's own type. For example, type frame with
                // frameInterval 25 gives 25, and any other type uses timeInterval.
                config.setCaptureInterval(CaptureIntervalTypeEnum.frame.name().equals(videoFileProcess.getCaptureIntervalType()) ? videoFileProcess.getFrameInterval() : videoFileProcess.getTimeInterval());
                fileConfig.setProcessVersion(videoFileProcess.getProcessVersion());
                fileConfig.setProcessRate(videoFileProcess.getProcessRate());
            }
        }
        config.setFileConfig(fileConfig);
        return config;
    }

    /**
     * The record becomes finished only when the report's version matches the record's current
     * version, the status is processing or stopping, and the rate is at least 1. For example, rate
     * 0.5 leaves the status alone, and a report for version 2 while the record is on version 3 is
     * ignored here. The report is still passed on to the process service in every case.
     */
    public void updateProcess(VideoFileProcessUpdateDto dto) {
        VideoFile model = repository.findById(dto.getVideoFileId()).orElse(null);

        if (model != null) {
            if (dto.getProcessVersion().intValue() == model.getProcessVersion().intValue()
                    && (VideoFileProcessStatusEnum.processing.name().equals(model.getProcessStatus())
                    || VideoFileProcessStatusEnum.stopping.name().equals(model.getProcessStatus())
            )
                    && dto.getProcessRate() >= 1
            ) {
                model.setProcessStatus(VideoFileProcessStatusEnum.finished.name());
                repository.save(model);
            }
        }

        processService.updateProcess(dto);
    }

    /**
     * True only when file path, process version and capture interval type are all set, which
     * transferToConfig does only for a running or stopping process.
     */
    public boolean needToProcess(VideoFileConfigDto dto) {

        if (dto.getFilePath() == null
                || dto.getProcessVersion() == null
                || dto.getCaptureIntervalType() == null) {
            return false;
        }

        return true;
    }

    /**
     * Acts only on a stopping record. It clears needClose and marks the process row for the
     * current version stopped. Any other status, or a missing id, is silently ignored.
     */
    public void setStopped(String videoFileId) {
        VideoFile model = repository.findById(videoFileId).orElse(null);

        if (model != null) {
            if (VideoFileProcessStatusEnum.stopping.name().equals(model.getProcessStatus())) {
                model.setProcessStatus(VideoFileProcessStatusEnum.stopped.name());
                model.setNeedClose(false);
                repository.save(model);

                processService.setStopped(model.getId(), model.getProcessVersion());
            }
        }
    }

    /**
     * Only processing is rejected, so ready, stopping, stopped and finished records can all be
     * started again. The new process version replaces the old one, so later reports for the old
     * version no longer finish the record.
     */
    public void startProcess(String videoFileId) {
        VideoFile model = repository.findById(videoFileId).orElse(null);

        if (model == null) {
            throw new VortexException("未能找到该视频文件");
        }

        if (VideoFileProcessStatusEnum.processing.name().equals(model.getProcessStatus())) {
            throw new VortexException("正在执行中，请等待执行完成或执行中止后再次执行");
        }

        VideoFileProcess videoFileProcess = processService.startProcess(model);
        model.setNeedClose(false);
        model.setProcessStatus(VideoFileProcessStatusEnum.processing.name());
        model.setProcessVersion(videoFileProcess.getProcessVersion());
        repository.save(model);
    }

    /**
     * Rejects ready, stopping, stopped and finished, which among these statuses leaves processing.
     * needClose is set true and carried into the channel config by transferToConfig until
     * setStopped clears it.
     */
    public void stopProcess(String videoFileId) {
        VideoFile model = repository.findById(videoFileId).orElse(null);

        if (model == null) {
            throw new VortexException("未能找到该视频文件");
        }

        if (VideoFileProcessStatusEnum.ready.name().equals(model.getProcessStatus())) {
            throw new VortexException("终止失败，当前视频文件执行状态为：待执行");
        } else if (VideoFileProcessStatusEnum.stopping.name().equals(model.getProcessStatus())
                || VideoFileProcessStatusEnum.stopped.name().equals(model.getProcessStatus())) {
            throw new VortexException("终止失败，当前视频文件执行状态为：已终止");
        } else if (VideoFileProcessStatusEnum.finished.name().equals(model.getProcessStatus())) {
            throw new VortexException("终止失败，当前视频文件执行状态为：已完成");
        }

        model.setNeedClose(true);
        model.setProcessStatus(VideoFileProcessStatusEnum.stopping.name());
        repository.save(model);

    }
}
