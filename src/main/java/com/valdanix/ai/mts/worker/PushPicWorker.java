/*
 * Uploads a mission's frame as a JPEG. When the upload returns a file id, it hands the publish
 * service's queue a message holding the channel, device, tenant, file id and time, along with the
 * channel id and the name "AI_PUSH_PIC".
 */
package com.valdanix.ai.mts.worker;

import com.valdanix.ai.commons.dto.VedioConfigDto;
import com.valdanix.ai.mts.dto.MissionDto;
import com.valdanix.ai.mts.dto.PublishPicDto;
import com.valdanix.ai.mts.service.IFileService;
import com.valdanix.ai.mts.service.IPublishService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PushPicWorker extends AbstractWorker {
    private static final Logger log = LoggerFactory.getLogger(PushPicWorker.class);

    @Autowired
    private IFileService fileService;
    @Autowired
    private IPublishService publishService;

    @Override
    protected String getWorkerName() {
        return "PushPicWorker";
    }

    @Override
    protected void process(MissionDto dto) {
        // The name joins the channel id and the model id, so channel 12 with model 3 gives
        // "12_3.jpg", and repeated pushes for the same pair reuse one name.
        String fileName = dto.getVideoConfigDto().getVideoChannelId() + "_" + dto.getModelId() + ".jpg";
        VedioConfigDto config = dto.getVideoConfigDto();
        String fileId = fileService.upload(null, dto.getVideoConfigDto().getTenantId(), fileName, dto.getFrame());
        // Upload failure is logged and nothing is published.
        if (fileId == null) {
            log.error("上传图片失败");
            return;
        }
        // Every field except the file id and time is copied from the mission's video config, and
        // the config's channel code becomes the message's channel number.
        PublishPicDto publishPicDto = new PublishPicDto();
        publishPicDto.setChannelId(config.getVideoChannelId());
        publishPicDto.setChannelName(config.getChannelName());
        publishPicDto.setChannelNo(config.getChannelCode());
        publishPicDto.setDeviceId(config.getVideoDeviceId());
        publishPicDto.setDeviceName(config.getVideoDeviceName());
        publishPicDto.setFileId(fileId);
        publishPicDto.setTenantId(config.getTenantId());
        publishPicDto.setTenantName(config.getTenantName());
        publishPicDto.setTime(dto.getTime());
        publishService.pushToQueue(publishPicDto, publishPicDto.getChannelId(), "AI_PUSH_PIC");
    }


}
