/*
 * Repository for VideoFileProcess rows, where each video file has numbered process versions that
 * can be fetched as the highest version or by an exact version.
 */
package com.valdanix.ai.base.dao.sql;

import com.valdanix.ai.base.model.sql.VideoFileProcess;

import org.springframework.data.jpa.repository.Query;

public interface IVideoFileProcessRepository extends BaseRepository<VideoFileProcess, String> {

    /**
     * 获取该视频文件最新版本的处理记录
     */
    @Query(value = "select * from video_file_process where videoFileId = ?1  order by processVersion desc limit 1",
            nativeQuery = true)
    VideoFileProcess findLastProcess(String videoFileId);

    /**
     * Returns null when no row has exactly this video file id and version.
     */
    VideoFileProcess findByVideoFileIdAndProcessVersion(String videoFileId, Integer version);
}
