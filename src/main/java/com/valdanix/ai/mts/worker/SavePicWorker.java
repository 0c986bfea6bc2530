package com.valdanix.ai.mts.worker;

import com.valdanix.ai.commons.constant.CommonConstants;
import com.valdanix.ai.commons.constants.PicTypeEnum;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.dto.MissionDto;
import com.valdanix.ai.mts.service.IFileService;
import com.valdanix.ai.mts.service.IMtsPicService;
import com.valdanix.util.redis.ICentralCacheService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SavePicWorker extends AbstractWorker {
    private static final Logger log = LoggerFactory.getLogger(SavePicWorker.class);

    @Autowired
    private IFileService fileService;
    @Autowired
    private IMtsPicService mtsPicService;
    @Autowired
    private ICentralCacheService ccs;
    @Autowired
    private VideoConfigCache configCache;

    @Override
    protected String getWorkerName() {
        return "SavePicWorker";
    }

    @Override
    protected void process(MissionDto dto) throws Exception {
        String fileName = dto.getVideoConfigDto().getVideoChannelId() + "_" + dto.getModelId() + ".jpg";
        // Uses the limited upload path, unlike the push worker; a null result is logged and neither
        // the picture nor the version is saved, so a later update takes the photo again.
        String fileId = fileService.limitedUpload(null, dto.getVideoConfigDto().getTenantId(), fileName, dto.getFrame());
        if (fileId == null) {
            log.error("上传图片失败");
            return;
        }
        mtsPicService.savePic(PicTypeEnum.SNAPSHOT.getCode(),
                dto.getVideoConfigDto(), null, null, fileId, dto.getTime(), 0.0F, null, dto.getFrame().getHeight(), dto.getFrame().getWidth());
        // Records the picture version last saved for this channel under a per-channel cache key,
        // overwritten on each save; taken from the channel's current config, as the captor's copy
        // lags an update that raised it.
        ccs.putObject(CommonConstants.REDIS_PIC_VERSION_PREFIX + dto.getVideoConfigDto().getVideoChannelId(),
                configCache.get(dto.getVideoConfigDto().getVideoChannelId()).getPicVersion());
    }



}
