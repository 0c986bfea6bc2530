/*
 * Repository for VideoFile rows keyed by String ids, adding no queries.
 */
package com.valdanix.ai.base.dao.sql;

import com.valdanix.ai.base.model.sql.VideoFile;

public interface IVideoFileRepository extends BaseRepository<VideoFile, String> {

}
