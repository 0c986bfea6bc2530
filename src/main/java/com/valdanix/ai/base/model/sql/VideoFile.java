/*
 * JPA entity for the video_file table, one uploaded video per row, with its tenant, uploader,
 * storage path and file id, the sampling settings for pulling frames from it, and the status,
 * version and handler tree of its dataset processing. Lombok's @Data generates the accessors,
 * equals, hashCode and toString.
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

@Table(name = "video_file")
@Entity
@Where(clause = "isDeleted=false")
@SQLDelete(sql = "UPDATE video_file SET isDeleted=true WHERE id=?")
@Data
public class VideoFile extends BaseModel {
    public static final String TABLE = "video_file";

    @Id
    @GenericGenerator(name = "idGenerator", strategy = "uuid")
    @GeneratedValue(generator = "idGenerator")
    private String id;
    private String tenantId;
    private String uploader;
    private String videoCode;
    private String videoName;
    private String filePath;
    private String fileId;
    /**
     * 采样间隔, 有两种:
     * 时间间隔:  second (秒)
     * 帧 间隔: frame
     */
    private String captureIntervalType;
    /**
     * 帧间隔: 视频每隔xx帧采样一次(captureIntervalType =  frame 时有效)
     */
    private Integer frameInterval;
    /**
     * 时间间隔: 视频每隔xxs采样一次 (captureIntervalType =  second 时有效)
     */
    private Integer timeInterval;
    /**
     * 采样后是否删除视频
     */
    private boolean needClose;
    /**
     * 数据集加工状态
     */
    private String processStatus;
    /**
     * 数据集加工版本
     */
    private Integer processVersion;
    /**
     * 当前视频采用的处理树模板id
     */
    private String handlerTreeTemplateId;
    /**
     * 当前视频采用的处理树模板名称
     */
    private String handlerTreeTemplateName;
    /**
     * 当前视频加工的处理树id
     */
    private String handlerTreeId;
    /**
     * 创建时间
     */
    private String createDate;

}
