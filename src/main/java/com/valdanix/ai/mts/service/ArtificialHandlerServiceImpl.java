/*
 * Publishes a handler result as an image file. It first works out whether Kafka, HTTP or both
 * targets are enabled, and builds a publish DTO carrying the channel, message code, trimmed
 * picture class, data and tenant. It then writes the captured image to a local cache file and
 * passes the DTO, with the image fields cleared, to ArtificialPublishScheduler. A result with
 * neither target enabled, with non-image data or without a captured image is dropped without
 * error.
 */
package com.valdanix.ai.mts.service;

import com.valdanix.ai.commons.dto.HandlerResultPublishDto;
import com.valdanix.ai.commons.dto.PictureClassDto;
import com.valdanix.ai.commons.dto.handler.config.PublishConfig;
import com.valdanix.ai.commons.dto.handler.output.ImageOutput;
import com.valdanix.ai.commons.enums.HandlerResultCodeEnum;
import com.valdanix.ai.mts.cache.VideoConfigCache;
import com.valdanix.ai.mts.config.ArtificialHandlerConfig;
import com.valdanix.ai.mts.scheduler.ArtificialPublishScheduler;
import com.valdanix.ai.mts.util.RestTemplateUtils;
import com.valdanix.ai.mts.util.UUIDGenerator;
import com.valdanix.ai.util.image.ImageUtil;

import java.io.File;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class ArtificialHandlerServiceImpl{

    private static final Logger log = LoggerFactory.getLogger(ArtificialHandlerServiceImpl.class);

    @Autowired
    private ArtificialHandlerConfig config;

    @Autowired
    private ArtificialPublishScheduler artificialPublishScheduler;

    @Value("${file.cache.path}")
    public String fileCachePath;

    public void publish(String channelId, HandlerResultCodeEnum msgCode, PictureClassDto pictureClassDto, Object data,
        PublishConfig publishConfig) throws Exception{
        log.info("artificial publish, channelId[{}] msgCode[{}] pictureClassCode[{}]",
            channelId,
            msgCode,
            pictureClassDto == null ? null : pictureClassDto.getCode());
        // 判断发送到kafka 还是 http服务 或者都发送
        boolean enableKafka = publishConfig.getEnableKafka() != null && publishConfig.getEnableKafka();
        // A null flag counts as false, and HTTP also needs a non-empty URL list. For example,
        // enableHttp true with an empty list disables HTTP.
        boolean enableHttp = publishConfig.getEnableHttp() != null && publishConfig.getEnableHttp() && CollectionUtils
            .isNotEmpty(publishConfig.getHttpUrlList());
        if (!enableKafka && !enableHttp){
            log.warn("will not pub, enableKafka[{}], enableHttp[{}]", enableKafka, enableHttp);
            return;
        }
        HandlerResultPublishDto dto = getPublishedData(channelId, msgCode, pictureClassDto, data);
        if (enableKafka){
            dto.setKafkaBootstrapServers(this.config.getKafkaBootstrapServers());
        }
        if (enableHttp){
            dto.setHttpUrlList(publishConfig.getHttpUrlList());
        }
        publish(dto);
    }

    private HandlerResultPublishDto getPublishedData(String channelId, HandlerResultCodeEnum msgCode,
        PictureClassDto pictureClassDto, Object data){
        HandlerResultPublishDto dto = new HandlerResultPublishDto();
        dto.setTime(System.currentTimeMillis());
        dto.setChannelId(channelId);
        dto.setMsgCode(msgCode.name());
        // Only id, code and name are copied into a fresh object, so the published DTO does not
        // carry the rest of the picture class.
        if (pictureClassDto != null) {
            PictureClassDto simplePictureClass = new PictureClassDto();
            simplePictureClass.setId(pictureClassDto.getId());
            simplePictureClass.setCode(pictureClassDto.getCode());
            simplePictureClass.setName(pictureClassDto.getName());
            dto.setPictureClass(simplePictureClass);
        }
        dto.setData(data);
        dto.setTenantId(VideoConfigCache.getVideoTenantId(channelId));
        return dto;
    }

    public void publish(HandlerResultPublishDto dto) throws Exception{
        // Even with targets enabled, non-image data returns here without writing a file or
        // publishing anything.
        if (!(dto.getData() instanceof ImageOutput)){
            return;
        }
        ImageOutput data = (ImageOutput)dto.getData();
        if (data.getCapturedImage() == null){
            return;
        }
        dto.setFileId(UUIDGenerator.getUUID());
        String fileName = dto.getFileId() + ".jpg";
        // The path is fileCachePath/channelId/fileId.jpg, so the file id set on the DTO is enough
        // to locate the image later.
        String filePath = this.fileCachePath + File.separator + dto.getChannelId() + File.separator + fileName;
        ImageUtil.imageToFile(data.getCapturedImage(), "jpg", filePath);
        // Both image fields are cleared after the file is written, so the DTO handed to the
        // scheduler refers to the image only by file id. This mutates the caller's ImageOutput.
        data.setImage(null);
        data.setCapturedImage(null);
        artificialPublishScheduler.publish(dto);
    }

    private <T> T invokeHttp(String url, Object data, ParameterizedTypeReference<T> ptr){
        HttpEntity<Object> formEntity = new HttpEntity<>(data);
        ResponseEntity<T> responseEntity =
            RestTemplateUtils.getInstance().exchange(url, HttpMethod.POST, formEntity, ptr);
        return responseEntity.getBody();
    }
}
