/*
 * Tracks versioned processing runs of video files and exports them as a spreadsheet download.
 * startProcess creates a run with the next version number. updateProcess records progress and
 * marks the run finished once the rate reaches 1, and it stops the version just before it.
 * setStopped ends a run early. find and exportProcess read records from the video_file_process
 * table, and the export turns stored codes into display text before export streams the workbook to
 * the HTTP response.
 */
package com.valdanix.ai.base.service.impl;

import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;

import com.google.common.collect.Lists;
import com.valdanix.ai.base.config.VideoFilePathConfig;
import com.valdanix.ai.base.dao.sql.IVideoFileProcessRepository;
import com.valdanix.ai.base.dao.sql.impl.JdbcRepository;
import com.valdanix.ai.base.model.sql.VideoFile;
import com.valdanix.ai.base.model.sql.VideoFileProcess;
import com.valdanix.ai.base.utils.TimeUtils;
import com.valdanix.ai.commons.dto.Condition;
import com.valdanix.ai.commons.dto.HeaderAliasDto;
import com.valdanix.ai.commons.dto.QueryCondition;
import com.valdanix.ai.commons.dto.QueryResult;
import com.valdanix.ai.commons.dto.SortInfo;
import com.valdanix.ai.commons.dto.VideoFileProcessDto;
import com.valdanix.ai.commons.dto.VideoFileProcessFindListDto;
import com.valdanix.ai.commons.dto.VideoFileProcessUpdateDto;
import com.valdanix.ai.commons.enums.CaptureIntervalTypeEnum;
import com.valdanix.ai.commons.enums.VideoFileProcessStatusEnum;
import com.valdanix.ai.commons.exception.VortexException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VideoFileProcessServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(VideoFileProcessServiceImpl.class);

    /**
     * Optional path rewrite settings that formatFilePath applies. When this is null, paths pass
     * through unchanged.
     */
    @Autowired
    private VideoFilePathConfig pathConfig;
    @Autowired
    private IVideoFileProcessRepository repository;
    @Autowired
    private JdbcRepository jdbcRepository;

    /**
     * startProcess uses the returned record's version to choose the next version number.
     */
    public VideoFileProcess findLastProcess(String videoFileId) {
        return repository.findLastProcess(videoFileId);
    }

    public VideoFileProcess findByProcessVersion(String videoFileId, Integer processVersion) {
        return repository.findByVideoFileIdAndProcessVersion(videoFileId, processVersion);
    }

    /**
     * Returns null if no record matches the id and version. Even then, the previous version is
     * still stopped.
     */
    public VideoFileProcess updateProcess(VideoFileProcessUpdateDto dto) {
        VideoFileProcess model =
                repository.findByVideoFileIdAndProcessVersion(dto.getVideoFileId(), dto.getProcessVersion());
        if (model != null) {
            model.setProcessRate(dto.getProcessRate());
            model.setUpdateTime(System.currentTimeMillis());
            // For example, a rate of 1.0 sets the status to finished and sets the end time to the
            // same millisecond as updateTime. A rate of 0.7 only updates the rate and the time.
            if (model.getProcessRate() >= 1) {
                model.setProcessStatus(VideoFileProcessStatusEnum.finished.name());
                model.setEndTime(model.getUpdateTime());
                model.setEndDate(TimeUtils.formatYMDTime(model.getEndTime()));
            }
            repository.save(model);

        }
        // 停止之前的进度
        updatePreProcess(dto.getVideoFileId(), dto.getProcessVersion());
        return model;
    }

    /**
     * processVersion must be non-null because it is unboxed for the comparison. Version 0 has no
     * predecessor, so it is skipped. Only version minus one is examined, not older versions.
     */
    private void updatePreProcess(String videoFileId, Integer processVersion) {
        if (processVersion > 0) {
            VideoFileProcess preProcess =
                    repository.findByVideoFileIdAndProcessVersion(videoFileId, processVersion - 1);
            // Records that are already stopped or finished are left alone, so their original end
            // time is kept.
            if (preProcess != null && !VideoFileProcessStatusEnum.stopped.name().equals(preProcess.getProcessStatus())
                    && !VideoFileProcessStatusEnum.finished.name().equals(preProcess.getProcessStatus())) {
                preProcess.setProcessStatus(VideoFileProcessStatusEnum.stopped.name());
                preProcess.setEndTime(System.currentTimeMillis());
                preProcess.setEndDate(TimeUtils.formatYMDTime(preProcess.getEndTime()));
                repository.save(preProcess);
            }
        }
    }

    public VideoFileProcess startProcess(VideoFile videoFile) {
        VideoFileProcess lastProcess = findLastProcess(videoFile.getId());
        VideoFileProcess newProcess = new VideoFileProcess();
        newProcess.setTenantId(videoFile.getTenantId());
        newProcess.setVideoFileId(videoFile.getId());
        newProcess.setVideoName(videoFile.getVideoName());
        newProcess.setVideoCode(videoFile.getVideoCode());
        // The new version is the larger of the file's stored version plus one and the last run's
        // version plus one. For example, a stored version of 3 and a last run of 5 give max(4, 6)
        // = 6. With no stored version and no earlier run, the result is 0.
        newProcess.setProcessVersion(Math.max(videoFile.getProcessVersion() == null ? 0 : videoFile.getProcessVersion() + 1,
                lastProcess == null ? 0 : lastProcess.getProcessVersion() + 1));
        newProcess.setFileId(videoFile.getFileId());
        // originPath must be non-null whenever both target and replacement are set, because
        // String.replace is called on it.
        newProcess.setFilePath(formatFilePath(videoFile.getFilePath()));
        newProcess.setCaptureIntervalType(videoFile.getCaptureIntervalType());
        newProcess.setFrameInterval(videoFile.getFrameInterval());
        newProcess.setTimeInterval(videoFile.getTimeInterval());
        newProcess.setStartTime(System.currentTimeMillis());
        newProcess.setStartDate(TimeUtils.formatYMDTime(newProcess.getStartTime()));
        // Each new run starts in the processing state with a rate of 0. Only updateProcess or
        // setStopped move it to a terminal state.
        newProcess.setProcessStatus(VideoFileProcessStatusEnum.processing.name());
        newProcess.setProcessRate(0D);
        newProcess.setHandlerTreeTemplateName(videoFile.getHandlerTreeTemplateName());
        newProcess.setDeleted(false);
        repository.save(newProcess);
        return newProcess;
    }

    /**
     * The substitution happens first and replaces every occurrence, then the prefix is added. For
     * example, "/data/a.mp4" with target "/data", replacement "/mnt" and prefix "nfs:" becomes
     * "nfs:/mnt/a.mp4". If either target or replacement is blank, no substitution is done, but the
     * prefix still applies.
     */
    private String formatFilePath(String originPath) {
        if (pathConfig != null) {
            if (StringUtils.isNotBlank(pathConfig.getTarget())
                    && StringUtils.isNotBlank(pathConfig.getReplacement())) {
                originPath = originPath.replace(pathConfig.getTarget(), pathConfig.getReplacement());
            }
            if (StringUtils.isNotBlank(pathConfig.getPrefix())) {
                originPath = pathConfig.getPrefix() + originPath;
            }
        }
        return originPath;
    }

    /**
     * Does nothing when the record is missing or already in a terminal state, so repeated calls
     * leave the first end time in place.
     */
    public void setStopped(String videoFileId, Integer processVersion) {
        VideoFileProcess process = findByProcessVersion(videoFileId, processVersion);
        if (process != null && !VideoFileProcessStatusEnum.stopped.name().equals(process.getProcessStatus())
                && !VideoFileProcessStatusEnum.finished.name().equals(process.getProcessStatus())) {
            // A run whose rate already reached 1 is recorded as finished rather than stopped. For
            // example, 0.4 gives stopped and 1.0 gives finished.
            if(process.getProcessRate()<1d) {
                process.setProcessStatus(VideoFileProcessStatusEnum.stopped.name());
            }else{
                process.setProcessStatus(VideoFileProcessStatusEnum.finished.name());
            }

            process.setEndTime(System.currentTimeMillis());
            process.setEndDate(TimeUtils.formatYMDTime(process.getEndTime()));
            repository.save(process);
        }
    }

    /**
     * Paging, filters and sort come entirely from queryCondition, and the rows are mapped onto
     * VideoFileProcessDto.
     */
    public QueryResult<VideoFileProcessDto> find(QueryCondition queryCondition) {
        return jdbcRepository.findPage("video_file_process", queryCondition, VideoFileProcessDto.class);
    }

    /**
     * Blank DTO fields add no condition, so an empty DTO matches every row. Name filters become
     * substring matches wrapped in %. Sorts are added with startTime ahead of endTime, whichever
     * orders are present.
     */
    private QueryCondition generateQueryConditionFromDto(VideoFileProcessFindListDto dto) {
        QueryCondition queryCondition = new QueryCondition();
        if(StringUtils.isNotBlank(dto.getTenantId())) {
            queryCondition.getFilterPropertyMap().add(new Condition("tenantId",  "EQ", dto.getTenantId()));
        }
        if(StringUtils.isNotBlank(dto.getStartDate())) {
            // startDate is an inclusive lower bound, and endDate below is an inclusive upper
            // bound.
            queryCondition.getFilterPropertyMap().add(new Condition("startDate","GTE",dto.getStartDate()));
        }
        if (StringUtils.isNotBlank(dto.getEndDate())) {
            queryCondition.getFilterPropertyMap().add(new Condition("endDate", "LTE",dto.getEndDate()));
        }
        if (StringUtils.isNotBlank(dto.getVideoName())) {
            queryCondition.getFilterPropertyMap().add(new Condition("videoName", "LIKE", "%" + dto.getVideoName() + "%"));
        }
        if (StringUtils.isNotBlank(dto.getHandlerTreeTemplateName())) {
            queryCondition.getFilterPropertyMap().add(new Condition("handlerTreeTemplateName", "LIKE", "%" + dto.getHandlerTreeTemplateName() + "%"));
        }
        if (StringUtils.isNotBlank(dto.getCaptureIntervalType())) {
            queryCondition.getFilterPropertyMap().add(new Condition("captureIntervalType", "EQ", dto.getCaptureIntervalType()));
        }
        if (StringUtils.isNotBlank(dto.getProcessStatus())) {
            queryCondition.getFilterPropertyMap().add(new Condition("processStatus", "EQ", dto.getProcessStatus()));
        }
        if(StringUtils.isNotBlank(dto.getVideoCode())) {
            queryCondition.getFilterPropertyMap().add(new Condition("videoCode", "EQ", dto.getVideoCode()));
        }
        if(StringUtils.isNotBlank(dto.getStartOrder())) {
            queryCondition.getSortValueMap().add(new SortInfo("startTime", dto.getStartOrder()));
        }
        if(StringUtils.isNotBlank(dto.getEndOrder())) {
            queryCondition.getSortValueMap().add(new SortInfo("endTime", dto.getEndOrder()));
        }

        return queryCondition;
    }

    public void exportProcess(VideoFileProcessFindListDto dto, HttpServletResponse response) {

        QueryCondition queryCondition = generateQueryConditionFromDto(dto);
        // Page 0 with a size of Integer.MAX_VALUE asks for every matching row in a single page.
        queryCondition.setPageIndex(0);
        queryCondition.setPageSize(Integer.MAX_VALUE);
        QueryResult<VideoFileProcessDto> qr = find(queryCondition);
        List<VideoFileProcessDto> dataList = qr.getItems();
        dataList.forEach(p -> {
            // Times are re-rendered with hours, minutes and seconds, replacing the stored date
            // strings. A null time gives an empty cell.
            p.setStartDate(p.getStartTime() != null ? TimeUtils.formatYMDHMSTime(p.getStartTime()) : null);
            p.setEndDate(p.getEndTime() != null ? TimeUtils.formatYMDHMSTime(p.getEndTime()) : null);
            // valueOf needs each stored code to be the exact name of an enum constant. An unknown
            // or null code makes the export throw before any output is written.
            p.setCaptureIntervalType(CaptureIntervalTypeEnum.valueOf(p.getCaptureIntervalType()).getText());
            p.setProcessStatus(VideoFileProcessStatusEnum.valueOf(p.getProcessStatus()).getText());
            p.setStartTime(null);
            p.setEndTime(null);
        });

        // The timestamp down to the second gives each download a distinct name ending in .xls.
        String fileName = "视频处理记录_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xls";
        List<HeaderAliasDto> headerAliasDtoList = Lists.newArrayList();
        // Only these seven properties are written, under these Chinese headers, because export
        // enables alias-only output.
        headerAliasDtoList.add(new HeaderAliasDto("videoCode", "编号"));
        headerAliasDtoList.add(new HeaderAliasDto("videoName", "视频文件"));
        headerAliasDtoList.add(new HeaderAliasDto("startDate", "执行开始时间"));
        headerAliasDtoList.add(new HeaderAliasDto("endDate", "执行结束时间"));
        headerAliasDtoList.add(new HeaderAliasDto("handlerTreeTemplateName", "处理树"));
        headerAliasDtoList.add(new HeaderAliasDto("captureIntervalType", "截取方式"));
        headerAliasDtoList.add(new HeaderAliasDto("processStatus", "执行进度"));
        export(response, fileName, headerAliasDtoList, dataList);
    }

    /**
     * Builds the whole workbook in memory before anything is sent to the client.
     */
    public void export(HttpServletResponse response, String fileName, List<HeaderAliasDto> headerAliasDtoList, List<?> data) {
        ExcelWriter writer = ExcelUtil.getWriter();
        // Properties without an alias are left out of the sheet.
        writer.setOnlyAlias(true);
        headerAliasDtoList.stream().forEach(p -> {
            writer.addHeaderAlias(p.getName(), p.getAlias());
        });
        ServletOutputStream out = null;
        try {
            // Re-reads the UTF-8 bytes as ISO-8859-1 so the header carries the raw UTF-8 bytes of
            // the Chinese file name.
            fileName = new String(fileName.getBytes("UTF-8"), "iso-8859-1");
            response.setContentType("application/vnd.ms-excel;charset=utf-8");
            response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
            // The true argument writes the alias row as the header before the data rows.
            writer.write(data, true);
            out = response.getOutputStream();
            // The true argument closes the servlet stream after flushing.
            writer.flush(out, true);
        } catch (Exception e) {
            // Any failure, including an encoding error or a write error, is logged and rethrown as
            // VortexException with the cause message appended.
            log.error(e.getMessage(), e);
            throw new VortexException("导出失败: " + e.getMessage());
        } finally {
            // The writer and the stream are closed on both the success path and the failure path.
            // An error while closing the stream is only printed.
            writer.close();
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ids are deleted one by one in list order, and an empty list does nothing.
     */
    public void delete(List<String> idList) throws Exception {
        for (String id : idList) {
            repository.deleteById(id);
        }
    }

}
