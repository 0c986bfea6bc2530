/*
 * JPA entity for video_file_process rows, each describing one processing run of a video file. It
 * records the source file and version, the capture interval settings, the start and end of the
 * run, the status and progress, and the handler tree template used. It has a generated UUID id and
 * is soft-deleted through @SQLDelete and @Where.
 */
package com.valdanix.ai.base.model.sql;

import com.valdanix.ai.common.model.sql.BaseModel;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;

/**
 * 视频文件的一次加工(版本), videoFileId 为 video_file 的 id
 */
@Data
@Table(name = VideoFileProcess.TABLE)
@Entity
@Where(clause = "isDeleted=false")
@SQLDelete(sql = "UPDATE " + VideoFileProcess.TABLE + " SET isDeleted=true WHERE id=?")
public class VideoFileProcess extends BaseModel {

    public final static String TABLE = "video_file_process";

    @Id
    @GenericGenerator(name = "idGenerator", strategy = "uuid")
    @GeneratedValue(generator = "idGenerator")
    private String id;
    private String tenantId;
    private String videoFileId;
    private String videoName;
    private String videoCode;
    /**
     * This is an Integer rather than an int, so an unset version stays null instead of reading as
     * 0.
     */
    private Integer processVersion;
    private String fileId;
    private String filePath;
    private String captureIntervalType;
    private Integer frameInterval;
    private Integer timeInterval;
    /**
     * Each bound is stored twice, as a Long time and as date text, and nothing in this class keeps
     * the two in step.
     */
    private Long startTime;
    private String startDate;
    private Long endTime;
    private String endDate;
    /**
     * 加工状态(VideoFileProcessStatusEnum)
     */
    private String processStatus;
    /**
     * 加工进度, 1 为完成
     */
    private Double processRate;
    private String handlerTreeTemplateName;

}
